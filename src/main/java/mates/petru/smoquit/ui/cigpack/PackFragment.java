/*
 * Draws how many cigarettes remain in the current pack as an image, on a gradient background
 * chosen by dark mode.
 */
package mates.petru.smoquit.ui.cigpack;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import mates.petru.smoquit.MainActivity;
import mates.petru.smoquit.R;

public class PackFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_pack, container, false);
        if(MainActivity.dark_mode)
            root.findViewById(R.id.main_pers_cl).setBackgroundResource(R.drawable.bkgrad_darkmode);
        else root.findViewById(R.id.main_pers_cl).setBackgroundResource(R.drawable.bkgrad);
        ImageView backpack = root.findViewById(R.id.backpack);
        // Cigarettes still left in the current pack
        int packCount = (int) (MainActivity.getSmokedCount() + 0.9999f);
        int perPack = MainActivity.getCigarettesPerPack();
        // Adding 0.9999 before the cast rounds any fractional count up, e.g. 12.3 becomes 13, and
        // with 20 per pack that leaves 20 - 13 % 20 = 7; an exact multiple such as 20 gives 20 - 0
        // = 20, a full pack, and a per-pack value of 0 would throw on the modulo.
        packCount = perPack - packCount % perPack;
        // MainActivity.instance must already be set, since the bitmap is built there.
        Bitmap backpackImage = MainActivity.instance.buildPackBitmap(packCount, false);
        backpack.setImageBitmap(backpackImage);
        return root;
    }


}

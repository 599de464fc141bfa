/*
 * Fills two milestone lists, one of cigarette counts and one of elapsed time since quitting, marks
 * each entry reached or not, and shows the reached count on a progress bar per list. Each list
 * steps a scale from MainActivity until it yields nothing new. The reached counts live in static
 * fields that delayed runnables read half a second later to scroll each list and set its progress.
 */
package mates.petru.smoquit.ui.milestones;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Date;

import mates.petru.smoquit.MainActivity;
import mates.petru.smoquit.R;

public class MilestonesFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_milestones, container, false);
        if (MainActivity.dark_mode)
            root.findViewById(R.id.main_pers_cl).setBackgroundResource(R.drawable.bkgrad_darkmode);
        else root.findViewById(R.id.main_pers_cl).setBackgroundResource(R.drawable.bkgrad);
        final ListView listView = root.findViewById(R.id.list);

        ArrayList<Milestone> data = new ArrayList<>();
        reachedCount = 0;
        int cigscale = 0;
        int mscount = 0;
        // Step through the cigarette milestones until the scale stops growing
        do {
            // getCigaretteScale maps the current milestone to the next; the loop stops once it
            // returns its input unchanged, so that final value is still added once, and an entry
            // counts as reached only when strictly below the smoked count.
            cigscale = MainActivity.getCigaretteScale(cigscale);
            data.add(new Milestone(Integer.toString(cigscale) + " " + getString(R.string.cigarettes), new Date(), cigscale < MainActivity.getSmokedCount()));
            mscount++;
            if(cigscale < MainActivity.getSmokedCount())
                reachedCount++;
        } while(MainActivity.getCigaretteScale(cigscale) != cigscale);
        MilestoneAdapter adapter = new MilestoneAdapter(MainActivity.appContext, data);
        listView.setAdapter(adapter);
        final ProgressBar progressBar = root.findViewById(R.id.progressBar);
        progressBar.setMax(mscount);

        // Runs after a delay so the list has its rows; setSelection puts item reachedCount-2 at
        // the top, one above item reachedCount-1.
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(reachedCount>=2)
                listView.setSelection(reachedCount-2);
                progressBar.setProgress(reachedCount);
            }
        },500);

        final ListView listView2 = root.findViewById(R.id.list2);
        ArrayList<Milestone> data2 = new ArrayList<>();
        float []timeSinceQuit = MainActivity.getTimeSinceQuit();
        // Index 0 holds a unit index counting down from 5; slots 1 to 6 hold values laid out like
        // the array from getTimeSinceQuit, and unit index k writes slot k + 1.
        float []mScale = new float[] {5,0,0,0,0,0,1};
        secondReachedCount = 0;
        int mscount2 = 0;

        do{
            int step = MainActivity.getCurrentStep(mScale[1], mScale[2], mScale[3], mScale[4], mScale[5], mScale[6]);
            // -1 means the current unit has no further step, so the next lower unit index starts
            // over at step 1.
            if(step==-1){
                mScale[0] -= 1;
                step = 1;
            }
            String formatedStep = "";
            switch ((int)mScale[0]){
                case 5:
                    // Each case builds a fresh array, so every slot but this unit's returns to
                    // zero and each milestone is a single-unit value.
                    mScale = new float[]{mScale[0], 0, 0, 0, 0, 0, step};
                    formatedStep = MainActivity.instance.formatElapsedText((int)mScale[0], 0, 0, 0, 0, 0, (int)mScale[6]);
                    break;
                case 4:
                    mScale = new float[]{mScale[0], 0, 0, 0, 0, step, 0};
                    formatedStep = MainActivity.instance.formatElapsedText((int)mScale[0], 0, 0, 0, 0, (int)(mScale[5]), 0);
                    break;
                case 3:
                    mScale = new float[]{mScale[0], 0, 0, 0,step, 0, 0};
                    formatedStep = MainActivity.instance.formatElapsedText((int)mScale[0], 0, 0, 0,(int)(mScale[4]), 0, 0);
                    break;
                case 2:
                    mScale = new float[]{mScale[0], 0, 0,step, 0, 0, 0};
                    formatedStep = MainActivity.instance.formatElapsedText((int)mScale[0], 0, 0,(int)(mScale[3]), 0, 0, 0);
                    break;
                case 1:
                    mScale = new float[]{mScale[0], 0,step, 0, 0, 0, 0};
                    formatedStep = MainActivity.instance.formatElapsedText((int)mScale[0], 0,(int)(mScale[2]), 0, 0, 0, 0);
                    break;
                case 0:
                    mScale = new float[]{mScale[0],step, 0, 0, 0, 0, 0};
                    formatedStep = MainActivity.instance.formatElapsedText((int)mScale[0],(int)(mScale[1]), 0, 0, 0, 0, 0);
                    break;
            }
            // The label stays empty only when the unit index has dropped below 0 and no case
            // matched, so nothing is added.
            if (formatedStep != "") {
                boolean reached = false;
                int differing = -1;
                // The first differing slot from index 1 decides, e.g. milestone slots 0,0,0,0,2,0
                // against elapsed 0,0,0,1,5,30 differ first at slot 4, and 0 < 1 marks it reached;
                // identical arrays leave it unreached.
                for (int mc = 1; mc < mScale.length && differing < 0; mc++)
                    if (mScale[mc] != timeSinceQuit[mc])
                        differing = mc;
                if (differing >= 0) reached = mScale[differing] < timeSinceQuit[differing];
                if (reached) secondReachedCount++;
                mscount2++;
                data2.add(new Milestone(formatedStep, new Date(), reached));
            }
        }
        while(mScale[0] >= 0 || mScale[1] == 0);
        MilestoneAdapter adapter2 = new MilestoneAdapter(MainActivity.appContext, data2);
        listView2.setAdapter(adapter2);
        final ProgressBar progressBar2 = root.findViewById(R.id.progressBar2);
        progressBar2.setMax(mscount2);

        listView2.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(secondReachedCount>=2)
                    listView2.setSelection(secondReachedCount-2);
                progressBar2.setProgress(secondReachedCount);
            }
        },500);

        return root;
    }

    /**
     * Static, so shared by every instance; the runnables read whatever these hold when they run.
     */
    static int reachedCount = 0;
    static int secondReachedCount = 0;

    class Milestone{

        String label;
        Boolean reached;

        /**
         * The date argument is not stored; only the label and reached flag are kept.
         */
        public Milestone(String label, Date reach, Boolean reached) {
            this.label = label;
            this.reached = reached;
        }
    }

}

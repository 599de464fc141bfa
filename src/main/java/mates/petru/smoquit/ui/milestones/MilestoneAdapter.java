/*
 * Binds milestone items to rows of the milestone_item layout, showing each item's label and
 * ticking the row when the item is marked reached.
 */
package mates.petru.smoquit.ui.milestones;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;

import mates.petru.smoquit.R;

/**
 * One row a milestone: its label, checked once it is reached.
 */
public class MilestoneAdapter extends ArrayAdapter<MilestonesFragment.Milestone> {

    public MilestoneAdapter(Context context, ArrayList<MilestonesFragment.Milestone> milestones) {
        super(context, R.layout.milestone_item, milestones);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the row the ListView hands back for recycling, else inflates a new one unattached
        // so the ListView can attach it; the cast needs the layout's root to be a CheckedTextView.
        CheckedTextView row = (CheckedTextView) (convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.milestone_item, parent, false));
        MilestonesFragment.Milestone milestone = getItem(position);
        row.setText(milestone.label);
        // The check state is set on every bind, so a recycled row never keeps the previous item's
        // mark.
        row.setChecked(milestone.reached);
        return row;
    }
}

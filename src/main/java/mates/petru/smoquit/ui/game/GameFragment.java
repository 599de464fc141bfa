/*
 * Runs a small idle crafting game in four chained stages: tobacco, leaves, cigarettes and packs.
 * Taps move a stage's waiting stock into its batch and advance its progress, and a finished batch
 * becomes stock for the next stage. A java.util.Timer ticks every timeScale milliseconds on its
 * own thread, refreshing the money balance and growing tobacco and leaves, then hands uiUpdater to
 * the UI thread to redraw counts, bars, stage images and row weights. Progress is kept in internal
 * units that toProgress and toStage convert to and from stage numbers. onCreateView loads the
 * saved state and starts the timer, and onDestroyView cancels it and writes the state back.
 */
package mates.petru.smoquit.ui.game;

import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import java.text.NumberFormat;
import java.util.Timer;
import java.util.TimerTask;

import mates.petru.smoquit.MainActivity;
import mates.petru.smoquit.R;
import mates.petru.smoquit.TextFitTextView;

/**
 * Keeps the game state in plain fields that both the timer thread and the UI thread read and
 * write. The view fields are filled once in onCreateView and afterwards only read by uiUpdater and
 * the tap handlers.
 */
public class GameFragment extends Fragment {

    ////
    //VIEWS
    ////

////
//ADDITIONAL VIEWS FOR TOBACCO
////
    TextFitTextView tobaccoValue;
    TextView tobaccoLabel;
    /**
     * Shows tobaccoStock, the units waiting to start a batch, while tobaccoValue shows the batch
     * being grown. uiUpdater hides each one whenever its count is zero.
     */
    TextFitTextView tobaccoPreValue;
    /**
     * Indicator that uiUpdater shows only while tobaccoStock is above zero.
     */
    ImageView tobaccoPreAvailable;
    /**
     * Tapping it calls produceTobacco. Its drawable is picked by adding the toStage result, 0 to
     * 5, to the id of plant_stage_0.
     */
    ImageView tobaccoImage;
    //This holds the rain animation
    ImageView tobaccoRainImage;
    /**
     * Percent bar that uiUpdater sets to tobaccoProgress * 100 / 250, where 250 is full tobacco
     * progress.
     */
    ProgressBar tobaccoBar;
////
//ADDITIONAL VIEWS FOR LEAVES
////
    TextFitTextView leavesValue;
    TextView leavesLabel;
    TextFitTextView leavesPreValue;
    ImageView leavesPreAvailable;
    /**
     * Tap target for produceLeaves. It shows dried_tobacco_stage_0 while leavesProgress is 0, and
     * dried_tobacco_stage_1 otherwise.
     */
    ImageView leavesImage;
    //This is superimposed over leavesImage, and is faded with the % of leaves crafted
    ImageView leavesImageTop;
    /**
     * Holds windAnimation. It starts invisible and is shown again on each paid leaves tap.
     */
    ImageView leavesWindImage;
    ProgressBar leavesBar;
////
//ADDITIONAL VIEWS FOR CIGARETTES
////
    TextFitTextView cigarettesValue;
    TextView cigarettesLabel;
    TextFitTextView cigarettesPreValue;
    ImageView cigarettesPreAvailable;
    ImageView cigarettesImage;
    ProgressBar cigarettesBar;
////
//ADDITIONAL VIEWS FOR PACKS
////
    TextFitTextView packsValue;
    TextView packsLabel;
    TextFitTextView packsPreValue;
    ImageView packsPreAvailable;
    ProgressBar packsBar;
    /**
     * Its bitmap comes from MainActivity.instance.buildPackBitmap with the pack stage 0 to 19.
     * Tapping it calls producePacks.
     */
    ImageView packsImage;
////
//OTHER
////
    TextView supportText;
    ConstraintLayout tobaccoLayout;
    ConstraintLayout leavesLayout;
    ConstraintLayout cigarettesLayout;
    ConstraintLayout packsLayout;
    LinearLayout topRow;
    LinearLayout bottomRow;
    AnimationDrawable windAnimation;
    AnimationDrawable rainAnimation;
    /**
     * onCreateView sets all six weights to -1. uiUpdater skips its whole layout pass if any top
     * weight equals 0 or any bottom weight equals 4.
     */
    float tobaccoTopWeight;
    float tobaccoBottomWeight;
    float leavesTopWeight;
    float leavesBottomWeight;
    float cigarettesTopWeight;
    float cigarettesBottomWeight;

    ////
    //Timer
    ////

    Timer timer;

////
//VALUES
////
    NumberFormat numberFormat;
////
//MONEY
////
    TextView titleText;
    /**
     * The balance shown in the title. Only updateMoney recomputes it, as startMoney + incomeMoney
     * - spentMoney, so it is not saved itself.
     */
    Float totalMoney = 0f;
    /**
     * Not one of the saved game keys. It is read again from MainActivity.getMoneySaved each time
     * the view is created.
     */
    Float startMoney = 0f;
    /**
     * Grows by ten pack costs each time producePacks counts ten finished packs.
     */
    Float incomeMoney = 0f;
    /**
     * Grows on each paid tobacco or leaves tap. The affordability checks use start + income -
     * spent directly, so a tap sees spending made since the last tick.
     */
    Float spentMoney = 0f;
////
//ITEM COST
////
    Float tobaccoCost = 0.2f;
    /**
     * Overwritten in onCreateView with 1 % of packCost, while tobaccoCost gets 2 %. With packCost
     * 5, a leaves tap on a batch of 3 costs 0.05 * 3 = 0.15.
     */
    Float leavesCost = 0.1f;
    /**
     * -1 means no pack cost is configured or it failed to parse. Every money step tests packCost >
     * 0, so in that state taps never spend and finished packs never pay.
     */
    float packCost = -1;
////
//GAME TIME SCALE
////
    int timeScale = 1000;
////
//TOBACCO
////
    int tobaccoBatch = 0;
    /**
     * Units waiting to start the next tobacco batch. It defaults to 1 when nothing is saved, so a
     * new game can plant once.
     */
    int tobaccoStock = 1;
    /**
     * 0 means idle and any positive value means a batch is growing. toProgress(5, 6, 5) = 250
     * marks it ripe. Steps of 5 and 25 are added without clamping, so the value can end above 250.
     */
    int tobaccoProgress = 0;
    /**
     * The value uiUpdater last drew. -1 makes the first redraw set the bar and image.
     */
    int lastTobaccoProgress = -1;
    /**
     * The number of plant images, since toStage caps its result at capacity - 1 = 5.
     */
    int tobaccoCapacity = 6;
    int tobaccoStages = 5;
////
//LEAVES
////
    int leavesBatch = 0;
    int leavesStock = 0;
    int leavesProgress = 0;
    int lastLeavesProgress = -1;
    int leavesCapacity = 6;
    /**
     * With capacity 6 and timeScale 1000, full leaves progress is toProgress(8, 6, 8) = 8 * 8 *
     * 60000 / 1000 / 6 = 640.
     */
    int leavesStages = 8;
////
//CIGARETTES
////
    int cigarettesBatch = 0;
    int cigarettesStock = 0;
    int cigarettesProgress = 0;
    int lastCigarettesProgress = -1;
    int cigarettesCapacity = 4;
    /**
     * Full cigarettes progress is toProgress(4, 4, 4) = 240. Each tap adds toProgress(1, 4, 4) =
     * 60, so a batch takes four taps.
     */
    int cigarettesStages = 4;
////
//PACK
////
    int packsBatch = 0;
    /**
     * Cigarettes collected toward packs. producePacks takes them 20 at a time, and uiUpdater shows
     * the count divided by 20, e.g. 25 as 1.25.
     */
    int packsStock = 0;
    int packsProgress = 0;
    int lastPacksProgress = -1;
    int packsCapacity = 20;
    /**
     * With capacity and stages both 20, toProgress(n, 20, 20) = n * 60. So packsProgress is 60 per
     * held cigarette, up to 1200 for a full pack.
     */
    int packsStages = 20;
////
//OTHER
////
    String currencySymbol = "";

    ////
    ////
    //Runnable for UI
    ////
    ////

    private Runnable uiUpdater = new Runnable() {

        // Runs on the UI thread from tick and runUiUpdater, and reads fields that the timer thread
        // also writes.
        @Override
        public void run() {
            // The redraw is skipped while the fragment has no context, because getString below
            // needs one.
            if (getContext() != null) {
                //Update money number
                String moneyString = getContext().getString(R.string.configcurrency);
                // A negative balance keeps the configcurrency string in place of a number.
                if (totalMoney >= 0) {
                    moneyString = numberFormat.format(totalMoney) + " " + currencySymbol;
                }
                titleText.setText(moneyString + " " + getString(R.string.gameMoney));
                ////
                //GAME
                ////
                //Tobacco progress
                if (tobaccoProgress != lastTobaccoProgress) {
                    // Full tobacco progress is 250. Progress 125 gives a 50 % bar, and
                    // toStage(125, 6, 5) = 125 * 6 * 1000 / 5 / 60000 = 2 selects the
                    // plant_stage_0 id plus 2.
                    tobaccoBar.setProgress(tobaccoProgress * 100 / toProgress(tobaccoStages, tobaccoCapacity, tobaccoStages));
                    tobaccoImage.setImageResource(R.drawable.plant_stage_0 + toStage(tobaccoProgress, tobaccoCapacity, tobaccoStages));
                    lastTobaccoProgress = tobaccoProgress;
                }
                //Leaves progress
                if (leavesProgress != lastLeavesProgress) {
                    // Full leaves progress is 640, so progress 320 draws a 50 % bar.
                    leavesBar.setProgress(leavesProgress * 100 / toProgress(leavesStages, leavesCapacity, leavesStages));
                    leavesImage.setImageResource(leavesProgress == 0 ? R.drawable.dried_tobacco_stage_0 : R.drawable.dried_tobacco_stage_1);
                    leavesImageTop.setImageResource(R.drawable.dried_tobacco_stage_2);
                    // Fades the top image in with the stage. At progress 320, toStage gives 320 *
                    // 6000 / 8 / 60000 = 4, so the alpha is 4 / 6, about 0.67, and at most 5 / 6.
                    leavesImageTop.setAlpha((float) toStage(leavesProgress, leavesCapacity, leavesStages) / leavesCapacity);
                    lastLeavesProgress = leavesProgress;
                }
                //Cigarettes progress
                if (cigarettesProgress != lastCigarettesProgress) {
                    // At 120 of 240 the bar shows 50 %, and toStage(120, 4, 4) = 2 picks the
                    // cigarette_stage_0 id plus 2.
                    cigarettesBar.setProgress(cigarettesProgress * 100 / toProgress(cigarettesStages, cigarettesCapacity, cigarettesStages));
                    cigarettesImage.setImageResource(R.drawable.cigarette_stage_0 + toStage(cigarettesProgress, cigarettesCapacity, cigarettesStages));
                    lastCigarettesProgress = cigarettesProgress;
                }
                //Packs progress
                if (packsProgress != lastPacksProgress) {
                    packsBar.setProgress(packsProgress * 100 / toProgress(packsStages, packsCapacity, packsStages));
                    // toStage(n * 60, 20, 20) = n, capped at 19, so the pack image reflects how
                    // many of 20 cigarettes are held.
                    packsImage.setImageBitmap(MainActivity.instance.buildPackBitmap(toStage(packsProgress, packsCapacity, packsStages), true));
                    lastPacksProgress = packsProgress;
                }
                //Tobacco batch and stock
                tobaccoValue.setText(numberFormat.format(tobaccoBatch));
                if (tobaccoBatch > 0) {
                    tobaccoValue.setVisibility(View.VISIBLE);
                } else {
                    tobaccoValue.setVisibility(View.INVISIBLE);
                }
                tobaccoPreValue.setText(numberFormat.format(tobaccoStock));
                if (tobaccoStock > 0) {
                    tobaccoPreValue.setVisibility(View.VISIBLE);
                } else {
                    tobaccoPreValue.setVisibility(View.INVISIBLE);
                }
                if (tobaccoStock > 0) {
                    tobaccoPreAvailable.setVisibility(View.VISIBLE);
                } else {
                    tobaccoPreAvailable.setVisibility(View.INVISIBLE);
                }
                //Leaves batch and stock
                leavesValue.setText(numberFormat.format(leavesBatch));
                if (leavesBatch > 0) {
                    leavesValue.setVisibility(View.VISIBLE);
                } else {
                    leavesValue.setVisibility(View.INVISIBLE);
                }
                leavesPreValue.setText(numberFormat.format(leavesStock));
                if (leavesStock > 0) {
                    leavesPreValue.setVisibility(View.VISIBLE);
                } else {
                    leavesPreValue.setVisibility(View.INVISIBLE);
                }
                if (leavesStock > 0) {
                    leavesPreAvailable.setVisibility(View.VISIBLE);
                } else {
                    leavesPreAvailable.setVisibility(View.INVISIBLE);
                }
                //Cigarettes batch and stock
                cigarettesValue.setText(numberFormat.format(cigarettesBatch));
                if (cigarettesBatch > 0) {
                    cigarettesValue.setVisibility(View.VISIBLE);
                } else {
                    cigarettesValue.setVisibility(View.INVISIBLE);
                }
                cigarettesPreValue.setText(numberFormat.format(cigarettesStock));
                if (cigarettesStock > 0) {
                    cigarettesPreValue.setVisibility(View.VISIBLE);
                } else {
                    cigarettesPreValue.setVisibility(View.INVISIBLE);
                }
                if (cigarettesStock > 0) {
                    cigarettesPreAvailable.setVisibility(View.VISIBLE);
                } else {
                    cigarettesPreAvailable.setVisibility(View.INVISIBLE);
                }
                //Pack batch and stock
                packsValue.setText(numberFormat.format(packsBatch));
                if (packsBatch >= 0) {
                    packsValue.setVisibility(View.VISIBLE);
                } else {
                    packsValue.setVisibility(View.INVISIBLE);
                }
                // Shows the stock as packs: 25 cigarettes over capacity 20 prints 1.25.
                packsPreValue.setText(numberFormat.format((float) packsStock / (float) packsCapacity));
                if (packsStock > 0) {
                    packsPreValue.setVisibility(View.VISIBLE);
                } else {
                    packsPreValue.setVisibility(View.INVISIBLE);
                }
                if (packsStock > 0) {
                    packsPreAvailable.setVisibility(View.VISIBLE);
                } else {
                    packsPreAvailable.setVisibility(View.INVISIBLE);
                }
                ////
                //LAYOUT
                ////
                //Skip the layout while a stored weight is in its hidden state
                if (0 == tobaccoTopWeight || 4 == tobaccoBottomWeight || 0 == leavesTopWeight || 4 == leavesBottomWeight || 0 == cigarettesTopWeight || 4 == cigarettesBottomWeight) {
                    // The counts, bars and images above are already updated here; returning only
                    // leaves the panel and row weights as they were.
                    return;
                }
                hasTobacco();
                // Whether leaves are in play sets the base weights. The cigarettes and packs
                // checks below then override some of them.
                boolean leavesInPlay = hasLeaves();
                //Weights depend on which later stages have anything in play
                float tobaccoWeight = 2;
                float tobaccoBaseWeight;
                float cigarettesBaseWeight;
                float leavesWeight;
                float packsWeight;
                float cigarettesWeight = 0;
                // With leaves in play but no cigarettes or packs, the result is weight 2 for all
                // four panels, 0 for the top row and 4 for the bottom row.
                if (leavesInPlay) {
                    tobaccoBaseWeight = 2;
                    leavesWeight = 2;
                    cigarettesBaseWeight = 2;
                    packsWeight = 2;
                } else {
                    tobaccoBaseWeight = 0;
                    cigarettesBaseWeight = 0;
                    leavesWeight = 4;
                    packsWeight = 4;
                }
                float bottomRowWeight;
                float topRowWeight;
                // With cigarettes but no packs, cigarettesWeight keeps its initial 0, packs get 4,
                // both rows get 2, and tobacco then takes its base weight of 2.
                if (hasCigarettes()) {
                    tobaccoBaseWeight = 2;
                    bottomRowWeight = 2;
                    leavesWeight = 2;
                    packsWeight = 4;
                    topRowWeight = 2;
                } else {
                    topRowWeight = 0;
                    cigarettesWeight = cigarettesBaseWeight;
                    bottomRowWeight = 4;
                }
                // Once any pack stock, batch or progress exists, every panel and both rows get
                // weight 2, and tobaccoWeight keeps its initial 2.
                if (hasPacks()) {
                    cigarettesWeight = 2;
                    topRowWeight = 2;
                    bottomRowWeight = 2;
                    leavesWeight = 2;
                    packsWeight = 2;
                } else {
                    // With nothing past tobacco in play, this gives tobacco 0, leaves and packs
                    // get 4, the top row gets 0 and the bottom row gets 4.
                    tobaccoWeight = tobaccoBaseWeight;
                }

                //Configure layout
                tobaccoLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, tobaccoWeight));
                leavesLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, leavesWeight));
                cigarettesLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, cigarettesWeight));
                packsLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, packsWeight));

                // The two rows are weighted the same way inside their parent.
                topRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, topRowWeight));
                bottomRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, bottomRowWeight));
            }
        }
    };

    ////
    ////
    //Click handlers
    ////
    ////

    private void produceCigarettes() {
        // Progress 0 means no batch. A tap then moves the whole stock into the batch and counts as
        // the first of four steps, 60 of 240.
        if (0 == cigarettesProgress) {
            //If we have stock, and start new batch, remove from counter and start a new batch
            if (0 < cigarettesStock) {
                cigarettesBatch = cigarettesStock;
                cigarettesStock = 0;
                cigarettesProgress = toProgress(1, cigarettesCapacity, cigarettesStages);
            }
        } else {
            //We are already crafting a progress, increase by 1
            cigarettesProgress = cigarettesProgress + toProgress(1, cigarettesCapacity, cigarettesStages);
        }
        //If we are done with this cigarettes item, move them to the packs
        if (cigarettesProgress >= toProgress(cigarettesStages, cigarettesCapacity, cigarettesStages)) {
            // The completion check runs in the same call as the step, so the fourth tap both
            // reaches 240 and hands the batch on.
            cigarettesProgress = 0;

            //Take the cigarettes and append to the pack stock, reset cigarettes back
            packsStock += cigarettesBatch;
            //Progress is capped at a full pack
            packsProgress = toProgress(packsStock > packsCapacity ? packsCapacity : packsStock, packsCapacity, packsStages);

            cigarettesBatch = 0;
        }
        // The redraw is posted rather than run inline, so it happens after this tap handler
        // returns.
        updateViews();
    }

    /**
     * Tap handler with three cases by leavesProgress. At 0 it starts a batch from all stocked
     * leaves. At 640 or more it moves the batch into cigarettesStock. In between, with a pack cost
     * set, it pays leavesCost per leaf to add 40 progress and replay the wind animation. Without a
     * pack cost, taps in between do nothing and only growLeaves advances the batch.
     */
    private void produceLeaves() {
        if (0 == leavesProgress) {
            //If we have stock, and start new batch, remove from counter and start a new batch
            if (0 < leavesStock) {
                leavesBatch = leavesStock;
                leavesStock = 0;
                // toProgress(0.02f, 6, 8) = 0.02 * 8 * 60000 / 1000 / 6 + 0.5 = 2.1, truncated to
                // 2. Any positive value lets growLeaves take over.
                leavesProgress = toProgress(0.02f, leavesCapacity, leavesStages);
            }
        } else if (leavesProgress >= toProgress(leavesStages, leavesCapacity, leavesStages)) {
            //If we are done with this leaves item, move them to the cigarettes
            leavesProgress = 0;
            //Take the leaves and append to the cigarettes stock, reset leaves back
            cigarettesStock += leavesBatch;
            leavesBatch = 0;
        } else {
            //Crafting costs money only when a pack cost is configured
            if (packCost > 0) {
                //Find out if we have enough money, if so spend it
                if ((startMoney + incomeMoney) - spentMoney - leavesCost * leavesBatch >= 0) {
                    //We have enough money, spend it
                    spentMoney += leavesCost * leavesBatch;
                    //Start the animation
                    leavesWindImage.setVisibility(View.INVISIBLE);
                    // Stopping before starting again makes each paid tap replay the one-shot wind
                    // animation from its first frame.
                    windAnimation.stop();
                    leavesWindImage.setVisibility(View.VISIBLE);
                    windAnimation.start();
                    //Keep track of progress
                    leavesProgress += toProgress(0.5f, leavesCapacity, leavesStages);
                } else {
                    // Shown for 1000 ms between two 300 ms fades. The amount is the same
                    // leavesCost * leavesBatch that the check needed; e.g. start 10, spent 9.9 and
                    // a batch of 3 at 0.05 leaves -0.05, so the tap is refused.
                    showMessage(getString(R.string.gameNotenoughMoney) + "\n" + getString(R.string.gameNotenoughMoneyLeaves1) + " " + String.valueOf(leavesBatch) + " " + getString(R.string.gameNotenoughMoneyLeaves2) + " " + numberFormat.format((leavesCost) * leavesBatch), 1000);
                }
            }
        }
        updateViews();
    }

    /**
     * Each tap takes at most one full pack of 20 out of packsStock. For example, stock 45 becomes
     * 25, and progress is recomputed as min(25, 20) * 60 = 1200. A tap with fewer than 20 only
     * redraws.
     */
    private void producePacks() {
        if (packsStock >= packsCapacity) {
            //A full pack is done, take it from the stock
            packsStock -= packsCapacity;
            packsProgress = toProgress(packsStock > packsCapacity ? packsCapacity : packsStock, packsCapacity, packsStages);
            packsBatch++;
            //Every 10 packs, add the money to balance
            if (packsBatch >= 10 && packCost > 0) {
                // With packCost 5, the tenth pack pays 5 * 10 = 50 and packsBatch drops back to 0.
                // Without a pack cost, packsBatch keeps counting past 10.
                packsBatch -= 10;
                incomeMoney += packCost * 10;
            }
        }
        updateViews();
    }

    /**
     * Tap handler shaped like produceLeaves. At 0 a batch starts at toProgress(0.02f, 6, 5) = 1.
     * At 250 or more it harvests. In between, a paid tap costs tobaccoCost per plant and adds
     * toProgress(0.5f, 6, 5) = 25.
     */
    private void produceTobacco() {
        if (0 == tobaccoProgress) {
            //If we have stock, and start new batch, remove from counter and start a new batch
            if (0 < tobaccoStock) {
                tobaccoBatch = tobaccoStock;
                tobaccoStock = 0;
                tobaccoProgress = toProgress(0.02f, tobaccoCapacity, tobaccoStages);
            }
        } else if (tobaccoProgress >= toProgress(tobaccoStages, tobaccoCapacity, tobaccoStages)) {
            //If we are done with this tobacco item, make the leaves
            tobaccoProgress = 0;
            //Take the tobacco and append to the leaves stock, the tobacco stock grows by the batch plus one
            leavesStock += tobaccoBatch;
            // For example, a batch of 2 adds 2 to leavesStock and 3 to tobaccoStock, so later
            // batches grow by one each cycle.
            tobaccoStock += tobaccoBatch + 1;
            tobaccoBatch = 0;
        } else {
            //Crafting costs money only when a pack cost is configured
            if (packCost > 0) {
                //Find out if we have enough money, if so spend it
                if ((startMoney + incomeMoney) - spentMoney - tobaccoCost * tobaccoBatch >= 0) {
                    //We have enough money, spend it
                    spentMoney += tobaccoCost * tobaccoBatch;
                    //Start the animation
                    rainAnimation.stop();
                    // Hiding and restarting here replays the one-shot rain animation from its
                    // start on every paid tap.
                    tobaccoRainImage.setVisibility(View.INVISIBLE);
                    rainAnimation.start();
                    tobaccoRainImage.setVisibility(View.VISIBLE);
                    //Keep track of progress
                    tobaccoProgress += toProgress(0.5f, tobaccoCapacity, tobaccoStages);
                } else {
                    // The message quotes the unit count and tobaccoCost * tobaccoBatch, the same
                    // amount the check could not cover.
                    showMessage(getString(R.string.gameNotenoughMoney) + "\n" + getString(R.string.gameNotenoughMoneyTobacco1) + " " + String.valueOf(tobaccoBatch) + " " + getString(R.string.gameNotenoughMoneyTobacco2) + " " + numberFormat.format((tobaccoCost) * tobaccoBatch), 1000);
                }
            }
        }
        updateViews();
    }

    ////
    ////
    //Automatic progress, called on every timer tick
    ////
    ////

    private void growLeaves() {
        // Adds toProgress(0.1f, 6, 8) = 8 per tick. Starting from 2, a batch reaches 640 after 80
        // ticks, about 80 s at one tick per 1000 ms. Idle and finished batches are left unchanged.
        if (leavesProgress > 0 && leavesProgress < toProgress(leavesStages, leavesCapacity, leavesStages)) {
            leavesProgress += toProgress(0.1f, leavesCapacity, leavesStages);
        }
    }

    /**
     * Adds toProgress(0.1f, 6, 5) = 5 per tick. Starting from 1, a batch reaches 250 after 50
     * ticks.
     */
    private void growTobacco() {
        if (tobaccoProgress > 0 && tobaccoProgress < toProgress(tobaccoStages, tobaccoCapacity, tobaccoStages)) {
            tobaccoProgress += toProgress(0.1f, tobaccoCapacity, tobaccoStages);
        }
    }

    ////
    ////
    //Helpers
    ////
    ////

    private void updateMoney() {
        // Only this line refreshes totalMoney, so the title shows a tap's spending after the next
        // tick rather than right away.
        totalMoney = startMoney + incomeMoney - spentMoney;
        growTobacco();
        growLeaves();
    }

    /**
     * Body of the timer task, run on the java.util.Timer thread. It changes the game state there
     * and passes the drawing to the UI thread. requireActivity throws IllegalStateException when
     * no activity is attached, and onDestroyView cancels the timer.
     */
    private void tick() {
        //Calculate state of current products
        updateMoney();
        //Update UI components
        requireActivity().runOnUiThread(uiUpdater);
    }

    /**
     * new Handler() binds to the calling thread's looper, which for the tap handlers and
     * onCreateView is the main thread. The redraw therefore runs after the current callback
     * returns.
     */
    private void updateViews() {
        //Update UI components
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                runUiUpdater();
            }
        });
    }

    /**
     * On the main thread, runOnUiThread runs uiUpdater at once. From any other thread it queues
     * it.
     */
    private void runUiUpdater() {
        //Update UI components
        requireActivity().runOnUiThread(uiUpdater);
    }

    /**
     * Fades supportText in over 300 ms, holds it for showTime ms, then fades it out over 300 ms
     * and sets it to GONE. An empty message shows nothing.
     */
    private void showMessage(final String message, final int showTime) {
        if (0 < message.length()) {
            AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(300);
            animation.setInterpolator(new LinearInterpolator());
            animation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    //On animation end, wait the chosen hold time, then fade out
                    new Handler().postDelayed(
                            new Runnable() {
                                // Runs showTime ms after the fade-in ends. With 1000, the message
                                // stays fully visible for one second.
                                public void run() {
                                    AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                                    animation.setDuration(300);
                                    animation.setInterpolator(new LinearInterpolator());
                                    animation.setAnimationListener(new Animation.AnimationListener() {
                                        public void onAnimationEnd(Animation animation) {
                                            //End animation
                                            supportText.setAlpha(0.0f);
                                            // Setting GONE after alpha 0 frees the view's space
                                            // until the next message.
                                            supportText.setVisibility(View.GONE);
                                        }

                                        public void onAnimationRepeat(Animation animation) {

                                        }

                                        public void onAnimationStart(Animation animation) {

                                        }
                                    });
                                    supportText.startAnimation(animation);
                                }
                            },
                            showTime);
                }

                public void onAnimationRepeat(Animation animation) {

                }

                public void onAnimationStart(Animation animation) {
                    //Begin animation
                    supportText.setAlpha(1.0f);
                    supportText.setVisibility(View.VISIBLE);
                    supportText.setText(message);
                }
            });
            supportText.startAnimation(animation);
        }
    }

    ////
    //Process
    ////

    private int toStage(int progress, int capacity, int stages) {
        // Turns a progress counter into a 0-based image stage: progress * capacity * timeScale /
        // stages / 60000, truncated. The product is done in long arithmetic so large progress
        // values do not overflow int before dividing. For tobacco, 250 gives 250 * 6 * 1000 / 5 /
        // 60000 = 5.
        if (stages > 0) {
            progress = (int) (((long) progress) * capacity * timeScale / stages / 60000);
        }
        // Full leaves progress, 640, gives 8 here, which this line caps to capacity - 1 = 5.
        return progress >= capacity ? capacity - 1 : progress;
    }

    /**
     * Maps a stage count, which may be fractional, to progress units: stage * stages * 60000 /
     * timeScale / capacity. Adding 0.5 before truncation rounds to the nearest unit. For example,
     * 0.5 tobacco stage is 0.5 * 5 * 60 / 6 = 25. When stages is 0 or less, the stage is returned
     * as an int unchanged.
     */
    private int toProgress(float stage, int capacity, int stages) {
        if (stages > 0) {
            return (int) (stage * stages * 60000f / timeScale / capacity + 0.5f);
        }
        return (int) stage;
    }

    ////
    //Tobacco, leaves, etc.
    ////

    private boolean hasTobacco() {
        // Any stock, batch or progress counts as in play. The other three checks below follow the
        // same rule.
        return tobaccoStock > 0 || tobaccoBatch > 0 || tobaccoProgress > 0;
    }

    private boolean hasLeaves() {
        return leavesStock > 0 || leavesBatch > 0 || leavesProgress > 0;
    }

    private boolean hasCigarettes() {
        return cigarettesStock > 0 || cigarettesBatch > 0 || cigarettesProgress > 0;
    }

    private boolean hasPacks() {
        return packsStock > 0 || packsBatch > 0 || packsProgress > 0;
    }

    ////
    //FRAGMENT CALLACKS AND SUPPORTING
    ////

    @Override
    public void onDestroyView() {
        // Every key saved here is read back in onCreateView. commit writes synchronously, so the
        // values are stored when this returns.
        super.onDestroyView();

        //Stop timer, else we'll use extra resources
        timer.cancel();
        //Save configuration and money
        SharedPreferences.Editor editor = MainActivity.prefs.edit();
        editor.putInt("nv_game_Tobacco", tobaccoBatch);
        editor.putInt("nv_game_TobaccoState", tobaccoProgress);
        editor.putInt("nv_game_Leaves", leavesBatch);
        editor.putInt("nv_game_LeavesState", leavesProgress);
        editor.putInt("nv_game_Cigarettes", cigarettesBatch);
        editor.putInt("nv_game_CigarettesState", cigarettesProgress);
        editor.putInt("nv_game_Packs", packsBatch);
        editor.putInt("nv_game_PacksState", packsProgress);
        editor.putFloat("nv_game_incomeMoney", incomeMoney);
        editor.putFloat("nv_game_spentMoney", spentMoney);
        editor.putInt("nv_game_preTobacco", tobaccoStock);
        editor.putInt("nv_game_preLeaves", leavesStock);
        editor.putInt("nv_game_preCigarettes", cigarettesStock);
        editor.putInt("nv_game_prePacks", packsStock);
        editor.commit();
    }

    /**
     * Order matters here: all views are found before the state is loaded and the timer starts. The
     * first tick runs at once and posts uiUpdater, which reads every view field.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_game, container, false);
        //Set background
        if (MainActivity.dark_mode) {
            view.findViewById(R.id.main_pers_cl).setBackgroundResource(R.drawable.bkgrad_darkmode);
        } else {
            view.findViewById(R.id.main_pers_cl).setBackgroundResource(R.drawable.bkgrad);
        }

        ////
        //INITIALIZE VIEWS
        ////
        numberFormat = NumberFormat.getNumberInstance();
        // At most two fraction digits, so the balance and the packs fraction print as, e.g., 1.25.
        numberFormat.setMaximumFractionDigits(2);

        titleText = view.findViewById(R.id.game_title);
////
//ADDITIONAL VIEWS FOR TOBACCO
////
        tobaccoValue = view.findViewById(R.id.layout_tobacco).findViewById(R.id.game_item_value);
        tobaccoValue.setFitTextToBox(true);
        tobaccoLabel = view.findViewById(R.id.layout_tobacco).findViewById(R.id.game_item_text);
        tobaccoPreValue = view.findViewById(R.id.layout_tobacco).findViewById(R.id.game_item_prevalue);
        tobaccoPreValue.setFitTextToBox(true);
        tobaccoPreAvailable = view.findViewById(R.id.layout_tobacco).findViewById(R.id.game_item_preavaiable);
        tobaccoImage = view.findViewById(R.id.layout_tobacco).findViewById(R.id.game_item_img);
        tobaccoRainImage = view.findViewById(R.id.layout_tobacco).findViewById(R.id.game_anim_img);
        tobaccoBar = view.findViewById(R.id.layout_tobacco).findViewById(R.id.circle_progress_item);
////
//ADDITIONAL VIEWS FOR LEAVES
////
        leavesValue = view.findViewById(R.id.layout_leaves).findViewById(R.id.game_item_value);
        leavesValue.setFitTextToBox(true);
        leavesLabel = view.findViewById(R.id.layout_leaves).findViewById(R.id.game_item_text);
        leavesPreValue = view.findViewById(R.id.layout_leaves).findViewById(R.id.game_item_prevalue);
        leavesPreValue.setFitTextToBox(true);
        leavesPreAvailable = view.findViewById(R.id.layout_leaves).findViewById(R.id.game_item_preavaiable);
        leavesImage = view.findViewById(R.id.layout_leaves).findViewById(R.id.game_item_img);
        leavesImageTop = view.findViewById(R.id.layout_leaves).findViewById(R.id.game_item_img_top);
        leavesWindImage = view.findViewById(R.id.layout_leaves).findViewById(R.id.game_anim_img);
        leavesBar = view.findViewById(R.id.layout_leaves).findViewById(R.id.circle_progress_item);
////
//ADDITIONAL VIEWS FOR CIGARETTES
////
        cigarettesValue = view.findViewById(R.id.layout_cigarettes).findViewById(R.id.game_item_value);
        cigarettesValue.setFitTextToBox(true);
        cigarettesLabel = view.findViewById(R.id.layout_cigarettes).findViewById(R.id.game_item_text);
        cigarettesPreValue = view.findViewById(R.id.layout_cigarettes).findViewById(R.id.game_item_prevalue);
        cigarettesPreValue.setFitTextToBox(true);
        cigarettesPreAvailable = view.findViewById(R.id.layout_cigarettes).findViewById(R.id.game_item_preavaiable);
        cigarettesImage = view.findViewById(R.id.layout_cigarettes).findViewById(R.id.game_item_img);
        cigarettesBar = view.findViewById(R.id.layout_cigarettes).findViewById(R.id.circle_progress_item);
////
//ADDITIONAL VIEWS FOR PACKS
////
        packsValue = view.findViewById(R.id.layout_packs).findViewById(R.id.game_item_value);
        packsValue.setFitTextToBox(true);
        packsLabel = view.findViewById(R.id.layout_packs).findViewById(R.id.game_item_text);
        packsPreValue = view.findViewById(R.id.layout_packs).findViewById(R.id.game_item_prevalue);
        packsPreValue.setFitTextToBox(true);
        packsPreAvailable = view.findViewById(R.id.layout_packs).findViewById(R.id.game_item_preavaiable);
        packsImage = view.findViewById(R.id.layout_packs).findViewById(R.id.game_item_img);
        packsBar = view.findViewById(R.id.layout_packs).findViewById(R.id.circle_progress_item);
////
//OTHER
////
        supportText = view.findViewById(R.id.textViewSupport);
        if (MainActivity.dark_mode) {
            supportText.setBackgroundResource(R.drawable.viewbox_inhale_darkmode);
        }
////
//STRINGS
////
        tobaccoLabel.setText(getString(R.string.gameTobacco));
        leavesLabel.setText(getString(R.string.gameLeaves));
        cigarettesLabel.setText(getString(R.string.gameCigarettes));
        packsLabel.setText(getString(R.string.gamePacks));

        leavesWindImage.setImageDrawable(getResources().getDrawable(R.drawable.wind_animation));
        windAnimation = (AnimationDrawable) leavesWindImage.getDrawable();
        // One-shot, so the animation plays once per paid tap and then stops instead of looping.
        windAnimation.setOneShot(true);
        // Hidden until a paid leaves tap shows it.
        leavesWindImage.setVisibility(View.INVISIBLE);

        tobaccoRainImage.setImageDrawable(getResources().getDrawable(R.drawable.rain_animation));
        rainAnimation = (AnimationDrawable) tobaccoRainImage.getDrawable();
        rainAnimation.setOneShot(true);
        tobaccoRainImage.setVisibility(View.INVISIBLE);

        ////
        //GET CONTROLS FROM BASE LAYOUT
        ////
        tobaccoLayout = view.findViewById(R.id.layout_tobacco);
        leavesLayout = view.findViewById(R.id.layout_leaves);
        cigarettesLayout = view.findViewById(R.id.layout_cigarettes);
        packsLayout = view.findViewById(R.id.layout_packs);
        topRow = view.findViewById(R.id.lay1);
        bottomRow = view.findViewById(R.id.lay2);
        // -1 matches none of the 0 or 4 checks in uiUpdater, so the layout pass runs.
        tobaccoTopWeight = -1;
        tobaccoBottomWeight = -1;
        leavesTopWeight = -1;
        leavesBottomWeight = -1;
        cigarettesTopWeight = -1;
        cigarettesBottomWeight = -1;
        //LOAD GAME DATA
        MainActivity.prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.instance);
        incomeMoney = MainActivity.prefs.getFloat("nv_game_incomeMoney", 0);
        spentMoney = MainActivity.prefs.getFloat("nv_game_spentMoney", 0);
        //Tobacco
        tobaccoStock = MainActivity.prefs.getInt("nv_game_preTobacco", 1);
        tobaccoBatch = MainActivity.prefs.getInt("nv_game_Tobacco", 0);
        tobaccoProgress = MainActivity.prefs.getInt("nv_game_TobaccoState", 0);
        //Leaves
        leavesStock = MainActivity.prefs.getInt("nv_game_preLeaves", 0);
        leavesBatch = MainActivity.prefs.getInt("nv_game_Leaves", 0);
        leavesProgress = MainActivity.prefs.getInt("nv_game_LeavesState", 0);
        //Cigarettes
        cigarettesStock = MainActivity.prefs.getInt("nv_game_preCigarettes", 0);
        cigarettesBatch = MainActivity.prefs.getInt("nv_game_Cigarettes", 0);
        cigarettesProgress = MainActivity.prefs.getInt("nv_game_CigarettesState", 0);
        //Packs
        packsStock = MainActivity.prefs.getInt("nv_game_prePacks", 0);
        packsBatch = MainActivity.prefs.getInt("nv_game_Packs", 0);
        packsProgress = MainActivity.prefs.getInt("nv_game_PacksState", 0);

        //Get starting money and currency symbol
        startMoney = MainActivity.getMoneySaved().first;
        currencySymbol = MainActivity.getMoneySaved().second;
        packCost = -1;
        // The placeholder default marks an unset pack cost. A value containing "(configure", or
        // one Float.parseFloat rejects, leaves packCost at -1.
        final String packCostString = MainActivity.prefs.getString("pack_cost", "(configure pack cost)");
        if (!packCostString.contains("(configure")) {
            try {
                packCost = Float.parseFloat(packCostString);
            } catch (Exception e) {
            }
        }
        //Item costs are fixed fractions of the pack cost
        tobaccoCost = packCost * 0.02f;
        leavesCost = packCost * 0.01f;

        tobaccoImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                produceTobacco();
            }
        });
        leavesImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                produceLeaves();
            }
        });
        cigarettesImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                produceCigarettes();
            }
        });
        packsImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                producePacks();
            }
        });
        //Create timer and start it
        timer = new Timer();
        // A delay of 0 runs the first tick at once, then one every timeScale = 1000 ms. The same
        // timeScale sets the progress units, so growTobacco's 5 per tick is 5 per second.
        timer.schedule(new TimerTask() {
            public void run() {
                tick();
            }
        }, 0, timeScale);
        //Run the runnable for the first time to update the views
        updateViews();
        return view;
    }
}

/*
 * Wires an activity's employee image button to show and hide a companion name button using two
 * loaded animations, and swaps the image button's icon as each animation finishes.
 * bindEmployeeButton finds its views by id, so it must run after the activity's layout exists. It
 * sets the starting icon, hides the name button and installs the click toggle. The workstationId
 * field is shared by that setup and by the end of the second animation: -1 picks the
 * WorkstationAll icon attribute, and any other value picks the Workstation one. Call
 * setWorkstationId before binding so the first icon matches.
 */
package app.data;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import gmin.app.reservations.ts.free.R;

public class EmployeeButtonAnimator {
    private Animation hideAnimation, showAnimation;
    /**
     * Default -1 selects the WorkstationAll icon. The field is read again each time the second
     * animation ends, so a later setWorkstationId call takes effect on the next toggle.
     */
    private long workstationId = -1;

    public void setWorkstationId(long workstationId){
        this.workstationId = workstationId;
    }

    public void bindEmployeeButton(final Activity activity){
        // This is the animation that reveals the name button. Its start makes the view visible,
        // and its end switches the image button to the WorkstationHide icon attribute.
        hideAnimation = AnimationUtils.loadAnimation(
                activity.getApplicationContext()
                , R.anim.anim_ft_employee_out);

        hideAnimation.setAnimationListener(
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Visibility must change at the start, because an invisible view is not
                        // drawn and the animation would not show. The change also flips the state
                        // the click handler tests, so the next click picks the other animation.
                        activity.findViewById(R.id.cp_employee_name_btn)
                                .setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        ImageButton imgBtn = activity.findViewById(R.id.cp_employee_btn);
                        // Icons are looked up from theme attributes through
                        // UiUtils.getThemeResourceId, so the drawable follows the activity's
                        // theme.
                        imgBtn
                                .setImageResource(
                                        UiUtils.getThemeResourceId(activity
                                                , R.attr.fotterMenuRoundWorkstationHide_ico
                                        )
                                );
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                }
        );

        // This animation plays on the name button while it is still visible. Its end listener
        // hides the view and restores the collapsed icon.
        showAnimation = AnimationUtils.loadAnimation(
                activity.getApplicationContext()
                , R.anim.anim_ft_employee_in);
        showAnimation.setAnimationListener(
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The view becomes INVISIBLE only after the animation has played. This
                        // also returns the toggle state, so the next click reveals the name button
                        // again.
                        activity.findViewById(R.id.cp_employee_name_btn)
                                .setVisibility(View.INVISIBLE);
                        // workstationId is read here at animation end, not at bind time.
                        if(workstationId == -1 ) {
                            ((ImageButton) activity.findViewById(R.id.cp_employee_btn))
                                    .setImageResource(
                                            UiUtils.getThemeResourceId(activity
                                                    , R.attr.fotterMenuRoundWorkstationAll_ico
                                            )
                                    );
                        }else{
                            ((ImageButton) activity.findViewById(R.id.cp_employee_btn))
                                    .setImageResource(
                                            UiUtils.getThemeResourceId(activity
                                                    , R.attr.fotterMenuRoundWorkstation_ico
                                            )
                                    );
                        }

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                }
        );
        // Uses the same icon rule as the end of the second animation, so the image button starts
        // in the collapsed state.
        if(workstationId == -1 ) {
            ((ImageButton) activity.findViewById(R.id.cp_employee_btn))
                    .setImageResource(
                            UiUtils.getThemeResourceId(activity
                                    , R.attr.fotterMenuRoundWorkstationAll_ico
                            )
                    );
        }else {
            ((ImageButton) activity.findViewById(R.id.cp_employee_btn))
                    .setImageResource(
                            UiUtils.getThemeResourceId(activity
                                    , R.attr.fotterMenuRoundWorkstation_ico
                            )
                    );
        }
        // The name button starts hidden, so the first click runs the revealing animation.
        activity.findViewById(R.id.cp_employee_name_btn)
                .setVisibility(View.INVISIBLE);

        activity.findViewById(R.id.cp_employee_btn)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The name button's visibility is the only toggle state, and only the
                        // animation listeners change it. A click during the hiding animation still
                        // sees VISIBLE and starts that animation again.
                        if(activity.findViewById(R.id.cp_employee_name_btn)
                                .getVisibility() == View.INVISIBLE ){
                            activity.findViewById(R.id.cp_employee_name_btn)
                                    .startAnimation(hideAnimation);
                        }else{
                            activity.findViewById(R.id.cp_employee_name_btn)
                                    .startAnimation(showAnimation);
                        }
                    }
                });
    }
}

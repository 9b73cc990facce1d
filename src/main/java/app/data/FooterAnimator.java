/*
 * Animates two footer areas of an activity. hideFooterIfVisible plays a hide animation on
 * listview_footerA and sets it GONE once the animation ends. setupFooterMenu puts the ft_menu
 * button and footer_btns_layout into a closed state, loads the two animations into the fields and
 * wires the button so that each click toggles the layout. The layout's visibility is the only
 * toggle state, with INVISIBLE meaning closed, and the toggle works only after setupFooterMenu has
 * run.
 */
package app.data;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import gmin.app.reservations.ts.free.R;

public class FooterAnimator {

    /**
     * Both animations are created in setupFooterMenu and reused on every click: menuOutAnimation
     * opens the button layout and menuInAnimation closes it.
     */
    private Animation menuOutAnimation;
    private Animation menuInAnimation;

    private void hideFooterAnimated(final Activity activity)
    {
        Animation ah = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.anim_hide_fotter_infobar);
        ah.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // GONE is set only at the end so that the view stays on screen while the animation
                // plays.
                activity.findViewById(R.id.listview_footerA).setVisibility(View.GONE);
            }
        });
        activity.findViewById(R.id.listview_footerA).startAnimation(ah);
    }

    public void hideFooterIfVisible(Activity activity)
    {
        // Only a VISIBLE footer is animated; a GONE or INVISIBLE one is left as it is.
        if (activity.findViewById(R.id.listview_footerA).getVisibility() == View.VISIBLE)
        {
            hideFooterAnimated(activity);
        }

    }

    public void setupFooterMenu(final Activity activity)
    {
        menuOutAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.anim_ft_btns_out);
        menuOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The layout is shown at the start because it is INVISIBLE while closed and would
                // otherwise slide in unseen.
                activity.findViewById(R.id.footer_btns_layout).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                ImageButton btn = (ImageButton) activity.findViewById(R.id.ft_menu);
                // Once the layout is open, the icon switches to the hide icon taken from the
                // current theme.
                btn.setImageResource(UiUtils.getThemeResourceId(activity,R.attr.fotterMenuRoundHide_ico));
            }
        });

        menuInAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.anim_ft_btns_in);
        menuInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // The layout is hidden only after the closing animation ends, and this INVISIBLE
                // state is what the next click reads as closed.
                activity.findViewById(R.id.footer_btns_layout).setVisibility(View.INVISIBLE);
                ImageButton btn = (ImageButton) activity.findViewById(R.id.ft_menu);
                btn.setImageResource(UiUtils.getThemeResourceId(activity,R.attr.fotterMenuRoundMenu_ico));
            }
        });
        // initial footer menu state
        ImageButton btn = (ImageButton) activity.findViewById(R.id.ft_menu);
        btn.setImageResource(UiUtils.getThemeResourceId(activity,R.attr.fotterMenuRoundMenu_ico));
        activity.findViewById(R.id.footer_btns_layout).setVisibility(View.INVISIBLE);
        activity.findViewById(R.id.ft_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After setup the layout is INVISIBLE, so the first click opens it; a second click
                // sees VISIBLE and closes it.
                if (activity.findViewById(R.id.footer_btns_layout).getVisibility() == View.INVISIBLE) {
                    activity.findViewById(R.id.footer_btns_layout).startAnimation(menuOutAnimation);
                } else {
                    activity.findViewById(R.id.footer_btns_layout).startAnimation(menuInAnimation);
                }
            }
        });
    }
}

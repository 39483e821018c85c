/*
 * Runs a guided walkthrough over a sandbox packet drawer. A packets layout slides up, then a
 * darkened overlay with a circular hole spotlights one view at a time while a text switcher steps
 * through four messages. Progress comes from a static PurchaseController shared across instances:
 * its state changes pick the message and spotlight, and a layout listener on the button flipper
 * handles the packet-selected step once. On dismissal a full overlay is painted, the packets
 * layout slides down, and the end of that animation navigates to the next screen. EventBus
 * registration lets registration-flow events finish the activity.
 */
package com.veldetia.smpl.registration;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.percent.PercentRelativeLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import com.veldetia.smpl.event.ActionEvent;
import com.veldetia.smpl.layout.PurchaseController;
import com.veldetia.smpl.support.StringCycler;
import com.veldetia.smpl.support.StringFormatter;

import lk.digimore.fwd.smpl.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * This activity demonstrates an app feature to the new user.
 */
public class ShowcaseActivity extends AppCompatActivity
{
    /**
     * Holds the steady frame; its layout changes drive the packet-selected step.
     */
    private ViewFlipper buttonFlipper;

    /**
     * Spotlight target after a packet is picked and again once the purchase succeeds.
     */
    FrameLayout steadyFrame;

    // The mock (sandbox) version of the Packet Drawer
    PacketDrawerViewMock packetDrawerView;

    /**
     * Reference for spotlight coordinates and for the size of every overlay bitmap.
     */
    private RelativeLayout mockScreenLayout;

    RelativeLayout packetsLayout;

    /**
     * Displays the current overlay bitmap; setting null clears all darkening.
     */
    ImageView maskFrame;

    /**
     * Only first() is used on this cycler, so the connection step always restarts at its first
     * string.
     */
    StringCycler firstMessage;

    /**
     * Shown through showMessage, which advances the cycler with next().
     */
    private StringCycler secondMessage;

    StringCycler thirdMessage, fourthMessage;

    /**
     * showMessage animates changes through setText; the connection step uses setCurrentText, which
     * swaps the text without animation.
     */
    TextSwitcher messageSwitcher;

    /**
     * Becomes true when the appear animation ends; the layout listener ignores layouts before
     * that.
     */
    boolean appearFinished = false;

    /**
     * Latches after the packet-selected step runs, so later layouts of the flipper cannot repeat
     * it.
     */
    private boolean layoutHandled = false;

    private Animation appearAnimation = null;

    Animation disappearAnimation = null;

    // Shared controller, created on first use
    static PurchaseController controller = null;

    // Message handler used to trigger an action after a short delay
    final Handler delayHandler = new Handler();

    // Private variables
    private final Handler uiHandler = new Handler();

    /**
     * Kept in a field so onDestroy can remove this exact instance from the static controller.
     */
    private PurchaseController.Listener controllerListener;


    /**
     * Builds the views, the controller listener and both animations, then starts the appear
     * animation last. The listener reads fields assigned further down, so it relies on state
     * changes arriving after onCreate returns; resetState is called before the listener is added.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_registration_showcase );

        PercentRelativeLayout percentRelLayout =
                (PercentRelativeLayout) findViewById( R.id.percent_relative_layout_activity_registration_showcase_frame );
        Drawable drawable = percentRelLayout.getBackground();

        // The radius is 75% of the display height, e.g. 1440 px on a 1920 px tall display.
        // mutate() gives this drawable its own state, so the change does not carry over to other
        // drawables loaded from the same resource.
        if ( drawable instanceof GradientDrawable ){
            GradientDrawable gradientDrawable = (GradientDrawable) drawable;
            Point size = new Point();
            getWindowManager().getDefaultDisplay().getSize( size );
            gradientDrawable.mutate();
            gradientDrawable.setGradientRadius( size.y * 0.75f);
        }

        Toolbar toolbar = (Toolbar) findViewById( R.id.toolbar_activity_registration_showcase_toolbar );

        // The toolbar contains the 'skip' button. 'Skip' navigates to the next activity
        Button skipBtn = (Button) toolbar.findViewById( R.id.button_toolbar_showcase_button );
        skipBtn.setVisibility( View.VISIBLE );
        skipBtn.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // Skipping leaves the walkthrough at once without waiting for the dismiss
                // animation.
                ActivityNavigator.getInstance( ShowcaseActivity.this ).navigateNext();
                controller.isInProgress();
            }
        } );

        // Created once per process and reused by later instances, which is why every creation
        // resets it.
        if ( controller == null ){
            controller = new PurchaseStatusController( this );
        }

        controller.resetState();

        // Set up the controller and listener
        controllerListener = new PurchaseController.Listener()
        {

            @Override
            public void onPacketsUpdated(){
                // Do nothing
            }

            @Override
            public void onBalanceUpdated(){
                //doNothing
            }

            @Override
            public void onLocaleChanged(){
                // do nothing
            }

            @Override
            public void onStateChanged( PurchaseController.PurchaseState state ){
                // Each state sets the message and spotlight for one step of the walkthrough.
                switch ( state ){
                    // Returning to connection restores the first message and spotlight, the same
                    // as the end of the appear animation.
                    case PURCHASE_CONNECTION:

                        messageSwitcher.setCurrentText( firstMessage.first() );

                        RecyclerView recyclerView = (RecyclerView) packetDrawerView.findViewById(
                                R.id.recycler_view_packet_drawer_packets );

                        // Highlight the first packet
                        highlightView( recyclerView.getChildAt( 0 ) );

                        break;

                    // Clearing the bitmap leaves the whole mock screen undimmed while the purchase
                    // is confirmed.
                    case PURCHASE_CONFIRMING:
                        EventBus.getDefault().post( new Analytics.AnalyticsEvent(
                                Analytics.AnalyticsEvent.ScreenEventType.TUTORIAL_CHECK_PURCHASE ) );

                        // Highlight the 'confirming' message text
                        showMessage( thirdMessage );

                        // Remove the bitmap
                        maskFrame.setImageBitmap( null );
                        break;

                    // The steady-frame spotlight is posted 50 ms later, so its bounds are read
                    // after this callback has returned.
                    case PURCHASE_SUCCESSFUL:
                        // Highlight the 'success' message text
                        showMessage( fourthMessage );

                        // Highlight the steady frame after a short delay
                        delayHandler.postDelayed( new Runnable()
                        {
                            @Override
                            public void run(){
                                highlightView( steadyFrame );
                            }
                        }, 50L );
                        break;

                    // Dims everything with no cutout, then slides the packets away; the disappear
                    // animation's end navigates next.
                    case DISMISSED:
                        EventBus.getDefault().post( new Analytics.AnalyticsEvent(
                                Analytics.AnalyticsEvent.ScreenEventType.TUTORIAL_CHECK_DONE ) );
                        maskFrame.setImageBitmap( createOverlayBitmap() );
                        packetsLayout.startAnimation( disappearAnimation );

                    default:
                        break;
                }
            }
        };
        controller.addListener( controllerListener );

        // Set up the Packet Drawer View
        packetDrawerView = (PacketDrawerViewMock) findViewById( R.id.packet_drawer_view_activity_registration_showcase_packet_drawer );
        packetDrawerView.setController( controller );

        packetDrawerView.setLogoVisible( true );

        // Top up is disabled in the mock.
        packetDrawerView.setTopUpEnabled( false );

        // The steady frame symbolizes the 'connecting' state
        steadyFrame = (FrameLayout) findViewById(
                R.id.frame_layout_packet_drawer_frame_steady );

        buttonFlipper = (ViewFlipper) findViewById(
                R.id.view_flipper_packet_drawer_button_flipper );

        // Show the steady frame in the flipper
        buttonFlipper.setDisplayedChild( buttonFlipper.indexOfChild( steadyFrame ) );

        // Fires on every layout of the flipper. All four conditions must hold: the appear
        // animation has finished, the controller is in the connection state, a packet is selected
        // in the drawer, and the step has not run yet.
        buttonFlipper.addOnLayoutChangeListener( new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange( View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom ){
                if ( appearFinished && controller.isConnectionState() && packetDrawerView.isPacketSelected()&& !layoutHandled )
                {
                    layoutHandled = true;
                    showMessage( secondMessage );

                    // Highlight the steady mock version of the drawer's frame
                    highlightView( steadyFrame );

                    EventBus.getDefault().post( new Analytics.AnalyticsEvent(
                            Analytics.AnalyticsEvent.ScreenEventType.TUTORIAL_CHECK_PACKET ) );

                }
            }
        } );

        // The layout containing the mocked packets
        packetsLayout = (RelativeLayout) findViewById(
                R.id.relative_layout_activity_registration_showcase_packets );

        mockScreenLayout = (RelativeLayout) findViewById(
                R.id.relative_layout_activity_registration_showcase_mock_screen );

        // The elements forming the highlighting mask
        maskFrame = (ImageView) findViewById(
                R.id.image_view_activity_registration_showcase_mask_frame );

        messageSwitcher = (TextSwitcher) findViewById(
                R.id.text_switcher_activity_registration_showcase_msg );

        // The animation should apply to every text change with at least a tiny delay
        Animation anim = messageSwitcher.getInAnimation();
        if ( anim != null ){
            anim.setStartOffset( getResources().getInteger( R.integer.anim_rotating_strings_ms ) );
        }

        // Inflates with the switcher as parent only for layout params, without attaching, because
        // the switcher adds the view itself.
        messageSwitcher.setFactory( new ViewSwitcher.ViewFactory()
        {
            @Override
            public View makeView(){
                return LayoutInflater.from( messageSwitcher.getContext() ).inflate(
                        R.layout.text_view_registration_showcase_body_template, messageSwitcher, false );
            }
        } );

        // Each message becomes a StringCycler built from one string resource.
        if ( firstMessage == null ){
            firstMessage = StringFormatter.format( this, R.string.text_registration_showcase_msg_1);
        }

        if ( secondMessage == null ){
            secondMessage = StringFormatter.format( this, R.string.text_registration_showcase_msg_2 );
        }

        if ( thirdMessage == null ){
            thirdMessage = StringFormatter.format( this, R.string.text_registration_showcase_msg_3 );
        }

        if ( fourthMessage == null ){
            fourthMessage = StringFormatter.format( this, R.string.text_registration_showcase_msg_4 );
        }

        // The animation loads. The packets layout appears from below
        appearAnimation = AnimationUtils.loadAnimation( this, R.anim.appear_upward );
        // Doubles the resource duration, e.g. 400 ms becomes 800 ms.
        appearAnimation.setDuration( 2 * appearAnimation.getDuration() );
        appearAnimation.setAnimationListener( new Animation.AnimationListener()
        {

            // The layout is made visible as the slide starts and stays disabled until it ends.
            @Override
            public void onAnimationStart( Animation arg0  ){
                packetsLayout.setEnabled( false );
                packetsLayout.setVisibility( View.VISIBLE );
            }

            @Override
            public void onAnimationRepeat( Animation arg0  ){
                // do nothing
            }

            @Override
            public void onAnimationEnd( Animation arg0  ){
                // Enables the layout, opens the gate for the layout listener and shows the first
                // step.
                packetsLayout.setEnabled( true );
                appearFinished = true;
                messageSwitcher.setCurrentText( firstMessage.first() );

                RecyclerView recyclerView = (RecyclerView) packetDrawerView.findViewById(
                        R.id.recycler_view_packet_drawer_packets );

                // Highlight the first packet
                highlightView( recyclerView.getChildAt( 0 ) );
            }
        } );

        // The animation loads. The packets layout disappears
        disappearAnimation = AnimationUtils.loadAnimation( this, R.anim.disappear_downward );
        disappearAnimation.setAnimationListener( new Animation.AnimationListener()
        {

            @Override
            public void onAnimationStart( Animation arg0  ){
                packetsLayout.setEnabled( false );
            }

            @Override
            public void onAnimationRepeat( Animation arg0  ){
                // do nothing
            }

            @Override
            public void onAnimationEnd( Animation arg0  ){
                // Hides the layout before navigating, so it does not reappear once the animation's
                // transform is gone.
                packetsLayout.setVisibility( View.GONE );
                ActivityNavigator.getInstance( ShowcaseActivity.this ).navigateNext();
            }
        } );

        
        // Started only after both animations and all views are set up, because its listeners use
        // them.
        packetsLayout.startAnimation( appearAnimation );
    }

    @Override
    protected void onStart(){
        super.onStart();

        // Listen in (register) to ActionEvents
        if ( ! EventBus.getDefault().isRegistered( this ) ){
            EventBus.getDefault().register( this );
        }

        EventBus.getDefault().post( new Analytics.AnalyticsEvent(
                Analytics.AnalyticsEvent.ScreenEventType.TUTORIAL_SCREEN ) );
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    @Override
    protected void onDestroy(){
        // Stop listening to the controller
        controller.removeListener( controllerListener );
        packetDrawerView.detach();
        packetDrawerView = null;

        // Do not listen in (unregister) to ActionEvents
        if ( EventBus.getDefault().isRegistered( this ) ){
            EventBus.getDefault().unregister( this );
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed(){
        // Disable the 'back' button
    }

    /**
     * Delivered on the main thread; either end of the registration flow finishes this activity,
     * and other types are ignored.
     */
    @Subscribe( threadMode = ThreadMode.MAIN )
    @SuppressWarnings( "unused" )
    /**
     * The event indicating that the given activity should terminate. Called when the
     * registration flow is interrupted or successfully completed.
     */
    public void onEventMainThread( ActionEvent event ){
        switch ( (ActionEvent.ActionType) event.type )
        {
            case REGISTRATION_FLOW_INTERRUPTED:
            case REGISTRATION_FLOW_COMPLETED:
                finish();
                break;


            default:
                break;
        }
    }

    /**
     * Highlight the given view in the layout containing the mock packet drawer.
     *
     * @param view the view to highlight
     */
    private void highlightView( View view ){
        // Converts the view's screen position to coordinates relative to the mock screen. The
        // circle centres on the view and its radius is half the view's diagonal. For example, with
        // the mock screen at (0,200) and a 400x200 view at (100,500): centre (300,400), base
        // radius sqrt(200²+100²)≈223.6, outer hole ≈424.9, inner hole ≈257.1. A null view yields
        // zero bounds and radius 0, so no hole is cut.
        int[] parentBounds = getViewBounds( mockScreenLayout );
        int[] bounds = getViewBounds( view );

        bounds[0] -= parentBounds[0];
        bounds[1] -= parentBounds[1];

        int circleX = bounds[0], circleY = bounds[1];

        float[] circleCoords = { 0f, 0f, 0f };

        circleCoords[0] = circleX + bounds[2] / 2;
        circleCoords[1] = circleY + bounds[3] / 2;
        circleCoords[2] = (float) Math.sqrt(
                Math.pow( bounds[2] / 2, 2f ) + Math.pow( bounds[3] / 2, 2f ) );

        Bitmap outerMask = createCutoutBitmap(
                circleCoords[0], circleCoords[1], 1.9f * circleCoords[2] );
        Bitmap innerMask = createCutoutBitmap(
                circleCoords[0], circleCoords[1], 1.15f * circleCoords[2] );

        // Create a bitmap
        Bitmap resultBitmap = Bitmap.createBitmap( parentBounds[2], parentBounds[3], Bitmap.Config.ARGB_8888 );

        // Add the 2 bitmaps to it
        Canvas resultCanvas = new Canvas( resultBitmap );

        Paint paint = new Paint( Paint.FILTER_BITMAP_FLAG );

        // Stacking the two overlays leaves the area within the inner hole clear, a single dim
        // layer in the ring between the holes, and a double dim layer outside the outer hole,
        // which gives the spotlight a soft edge.
        resultCanvas.drawBitmap( outerMask, 0, 0, paint );
        resultCanvas.drawBitmap( innerMask, 0, 0, paint );

        // Show the bitmap on the mask frame ImageView
        maskFrame.setImageBitmap( resultBitmap );
    }

    /**
     * Return the bounds in pixels for a view. If the view is null, all bounds will contain 0.
     */
    private static int[] getViewBounds( View view ){
        // Uses the on-screen location and the locally visible size, so clipped parts of a view
        // shrink its width and height.
        int[] bounds = { 0, 0, 0, 0 };
        if ( view != null ){
            int[] location = new int[2];
            view.getLocationOnScreen( location );
            Rect rect = new Rect();
            view.getLocalVisibleRect( rect );

            bounds[0] = location[0];
            bounds[1] = location[1];
            bounds[2] = rect.width();
            bounds[3] = rect.height();
        }
        return bounds;
    }

    /**
     * @return a semi-transparent overlay bitmap with a transparent circular cutout
     */
    private Bitmap createCutoutBitmap( float circleX, float circleY, float circleR ){
        // CLEAR zeroes colour and alpha inside the circle, punching a fully transparent hole in
        // the overlay.
        Paint paint = new Paint();
        Bitmap blackBitmap = createOverlayBitmap();
        Canvas blackCanvas = new Canvas( blackBitmap );

        paint.setAntiAlias( true );
        paint.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.CLEAR ) );
        // Draw the circle
        blackCanvas.drawCircle( circleX, circleY, circleR, paint );

        return blackBitmap;
    }

    /**
     * Creates a semi-transparent bitmap the size of the mock screen layout.
     */
    final Bitmap createOverlayBitmap(){
        // Bitmap.createBitmap throws for a zero width or height, so this needs the mock screen to
        // be laid out and visible.
        int[] size = getViewBounds( mockScreenLayout );
        int width = size[2];
        int height = size[3];

        Bitmap result = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
        Canvas resCanvas = new Canvas( result );

        Paint paint = new Paint();
        paint.setColor( getResources().getColor( R.color.show_case_overlay ) );
        paint.setStyle( Paint.Style.FILL );
        // setAlpha after setColor replaces the colour's own alpha with the integer resource.
        paint.setAlpha( getResources().getInteger( R.integer.show_case_overlay_alpha ) );
        resCanvas.drawRect( 0, 0, width, height, paint );

        return result;
    }

    /**
     * Updates the animated text in the mock screen.
     */
    private void showMessage( StringCycler cycler ){
        // next() advances the cycler on each call, and setText plays the switcher's animations.
        messageSwitcher.setText( cycler.next() );
    }
}

/*
 * Inflates a numeric keypad layout into this grid, tags each key view with a string, and sends
 * every key's touches to one shared listener that turns the tag into an integer code for the
 * registered OnKeypadListener. Digits give 0 to 9, delete gives 101 and continue gives 102. The
 * continue key's visibility and enabled state follow two flags that layout attributes set before
 * inflation and setters can change later. Holding delete starts a Handler loop that sends 101
 * again every 120 ms until the key is released or the gesture is cancelled.
 */
package com.veldetia.smpl.keyboard;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.support.v7.widget.GridLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import lk.digimore.fwd.smpl.R;

public class KeypadView extends GridLayout {

	public interface OnKeypadListener {

		/**
		 * Called when a key goes down, not on release, with 0 to 9 for digits, 101 for delete and
		 * 102 for continue.
		 */
		void onKey(int keyCode);

	}

	/**
	 * Defaults to true; the constructors that take attributes overwrite it in readAttributes
	 * before inflateKeys applies it to the continue key.
	 */
	private boolean showContinue = true;
	private boolean enableContinue = true;

	/**
	 * Null until setOnKeypadListener is called; touches then still update the pressed state but
	 * deliver no codes.
	 */
	OnKeypadListener listener;

	/**
	 * Without attributes both continue flags keep their field default of true.
	 */
	public KeypadView(Context context) {
		super(context);
		inflateKeys(context);
	}

	public KeypadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Attributes are read before inflateKeys because inflateKeys ends by applying showContinue
		// and enableContinue to the continue key.
		readAttributes(context, attrs);
		inflateKeys(context);
	}

	public KeypadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
		inflateKeys(context);
	}

	public void setOnKeypadListener(OnKeypadListener listener) {
		this.listener = listener;
	}

	public void setShowContinue(boolean show) {
		showContinue = show;
		// Relies on the keys already being inflated, since the update finds the continue view by
		// id; every constructor inflates before returning.
		updateContinueVisibility();
	}

	public void setEnableContinue(boolean enable) {
		enableContinue = enable;
		updateContinueEnabled();
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		// get layout xml definition attributes
		final TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.KeypadView, 0, 0);

		try {
			// Both default to true.
			showContinue = attributes.getBoolean(R.styleable.KeypadView_showContinue, true);
			enableContinue = attributes.getBoolean(R.styleable.KeypadView_enableContinue, true);

		} finally {
			// The TypedArray is recycled even if a read throws, hence the finally block.
			attributes.recycle();
		}
	}

	private void inflateKeys(Context context) {
		final LayoutInflater inflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as the root attaches the layout's key views directly to this GridLayout, so
		// findViewById below can reach them.
		inflater.inflate(R.layout.keypad, this);

		// no touch handling inside the layout editor
		if (isInEditMode()) {
			// In edit mode the keys are still inflated but get no tags, touch listeners or
			// continue-state updates.
			return;
		}

		final View.OnTouchListener touchListener = new View.OnTouchListener() {
			@Override
			public final boolean onTouch(View v, MotionEvent event) {

				final int action = event.getAction();
				final String tag = (String) v.getTag();

				switch (action) {
					case MotionEvent.ACTION_DOWN:
						v.setPressed(true);

						// Other keys always report, while continue reports only when both shown
						// and enabled, and nothing reports without a listener. Example:
						// showContinue true and enableContinue false means a continue press shows
						// as pressed but sends nothing.
						if ((!"tag_action_continue".equals(tag) || ("tag_action_continue".equals(tag) && showContinue && enableContinue))
								&& listener != null) {
							// A tag not listed in the switch leaves -1, and that value is passed
							// to the listener.
							int code = -1;
							switch (tag) {
								case "tag_num_0":
									code = 0;
									break;
								case "tag_num_1":
									code = 1;
									break;
								case "tag_num_2":
									code = 2;
									break;
								case "tag_num_3":
									code = 3;
									break;
								case "tag_num_4":
									code = 4;
									break;
								case "tag_num_5":
									code = 5;
									break;
								case "tag_num_6":
									code = 6;
									break;
								case "tag_num_7":
									code = 7;
									break;
								case "tag_num_8":
									code = 8;
									break;
								case "tag_num_9":
									code = 9;
									break;
								case "tag_action_delete":
									code = 101;
									break;
								case "tag_action_continue":
									code = 102;
									break;
							}
							listener.onKey(code);
						}

						// when delete/backspace button held down
						if ("tag_action_delete".equals(tag)) {
							// start job to check if key is still being pressed
							if (handler == null) {
								handler = new Handler();
							}
							// The runnable is built once and reused, so removeCallbacks on release
							// can cancel it by the same instance.
							if (repeatTask == null) {
								repeatTask = new Runnable() {
									@Override
									public void run() {
										// repeat the simulate key press
										if (handler != null) {
											// Reposting before notifying keeps the loop running
											// until removeCallbacks. Example: holding delete for
											// 500 ms sends 101 on press and again at about 120,
											// 240, 360 and 480 ms.
											handler.postDelayed(repeatTask, 120);
										}
										// for each repeat generate a delete
										if (listener != null) {
											listener.onKey(101);
										}
									}
								};
							}
							if (handler != null) {
								// trigger first fake key press delete after 120 ms
								handler.postDelayed(repeatTask, 120);
							}
						}
						break;

					// A cancelled gesture ends like a release, so the delete repeat stops.
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						v.setPressed(false);

						if ("tag_action_delete".equals(tag)) {
							// cancel job to check if key is still being pressed
							if (handler != null) {
								// Removes every pending post of repeatTask, which ends the repeat
								// chain.
								handler.removeCallbacks(repeatTask);
							}
						}
						break;
				}
				// Consuming every event keeps the rest of the gesture, including UP and CANCEL,
				// coming to this listener.
				return true;
			}
		};

		bindKey(R.id.keypad_template_key_1, "tag_num_1", touchListener);
		bindKey(R.id.keypad_template_key_2, "tag_num_2", touchListener);
		bindKey(R.id.keypad_template_key_3, "tag_num_3", touchListener);
		bindKey(R.id.keypad_template_key_4, "tag_num_4", touchListener);
		bindKey(R.id.keypad_template_key_5, "tag_num_5", touchListener);
		bindKey(R.id.keypad_template_key_6, "tag_num_6", touchListener);
		bindKey(R.id.keypad_template_key_7, "tag_num_7", touchListener);
		bindKey(R.id.keypad_template_key_8, "tag_num_8", touchListener);
		bindKey(R.id.keypad_template_key_9, "tag_num_9", touchListener);
		bindKey(R.id.keypad_template_key_0, "tag_num_0", touchListener);

		bindKey(R.id.keypad_template_key_delete, "tag_action_delete", touchListener);
		bindKey(R.id.keypad_template_key_continue, "tag_action_continue", touchListener);
		updateContinueVisibility();
		updateContinueEnabled();

	}

	private void bindKey(int resourceId, String tag, OnTouchListener listener) {
		final View view = findViewById(resourceId);
		// The tag is how the shared touch listener tells keys apart; it is read back as a String.
		view.setTag(tag);
		view.setOnTouchListener(listener);
	}

	private void updateContinueVisibility() {
		final View target = findViewById(R.id.keypad_template_key_continue);
		if (showContinue) {
			if (target.getVisibility() != View.VISIBLE) {
				target.setVisibility(View.VISIBLE);
				invalidate();
				requestLayout();
			}
		} else {
			if (target.getVisibility() == View.VISIBLE) {
				// INVISIBLE rather than GONE keeps the key's grid cell, so the other keys do not
				// shift; layout is only requested when the state actually changes.
				target.setVisibility(View.INVISIBLE);
				invalidate();
				requestLayout();
			}
		}
	}

	private void updateContinueEnabled() {
		final View target = findViewById(R.id.keypad_template_key_continue);
		// The view is touched and a layout requested only when its enabled state differs from the
		// flag.
		if (target.isEnabled() != enableContinue) {
			target.setEnabled(enableContinue);
			invalidate();
			requestLayout();
		}
	}

	/** repeats delete while the delete button is held down **/
	Handler handler;
	/**
	 * Created lazily on the first delete press and kept for the life of the view.
	 */
	Runnable repeatTask;
}

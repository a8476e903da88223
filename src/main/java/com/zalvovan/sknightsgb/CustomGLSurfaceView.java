/*
 * Hosts the game's GLES2Renderer in an OpenGL ES 2 surface and routes through it everything the
 * renderer receives: touches, pause and resume, system messages, and text typed into a hidden
 * EditText. The constructor picks the EGL config, builds the renderer and publishes weak static
 * references to itself and its IMEHandler, so the static keyboard methods work only after a view
 * has been constructed. Those static methods post messages that IMEHandler runs on the thread that
 * created it, where it shows or hides the EditText and the soft keyboard. IMETextWatcher replays
 * each edit of that field to the renderer as deletes and inserts queued onto the GL thread.
 */
package com.zalvovan.sknightsgb;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CustomGLSurfaceView extends GLSurfaceView {
    private WeakReference<GLES2Renderer> renderer = null;
    // Used to manage IME behavior.
    private IMEHandler imeHandler;
    /**
     * Static so that the static open, close and setEnteredText methods can reach the handler of
     * the most recently constructed view.
     */
    private static WeakReference<IMEHandler> sImeHandler;
    private EditText mEditText;
    private boolean useMultisampling = false;
    // Used for IMEHandler
    public static WeakReference<CustomGLSurfaceView> sCustomView;
    
	public CustomGLSurfaceView (Context context, AttributeSet attrs) {
		super(context, attrs);    
		// A Handler built with no arguments binds to the Looper of the constructing thread, which
		// is where handleMessage later runs.
		imeHandler = new IMEHandler();
        sCustomView = new WeakReference<CustomGLSurfaceView>(this);
        sImeHandler = new WeakReference<CustomGLSurfaceView.IMEHandler>(imeHandler);
		// GLSurfaceView requires the client version and config chooser to be set before the
		// setRenderer call below.
		setEGLContextClientVersion(2);
		// Multisampling is on when the preference is absent; the listed device and a chooser that
		// throws both fall back to the default config with a depth buffer.
		useMultisampling = MainActivity.prefs.getBoolean("useMultiSampling", true);
		if ( useMultisampling ) {
			if ( IsNotSupportMSAAExplicitly() ) {
				setEGLConfigChooser(true);
			}
			else {
				try {
					MultisampleConfigChooser chooser = new MultisampleConfigChooser();
					setEGLConfigChooser(chooser);
				}
				catch (Exception ignore) {
					// if we can't set the multisample EGLConfigChooser, then set default
					setEGLConfigChooser(true);
				}
			}
		}
		else {
			setEGLConfigChooser(true);
		}		
		try {
			// Keeps the GL context across pauses where the platform supports it; where the method
			// is missing, the error is swallowed.
			setPreserveEGLContextOnPause(true);
		}
		catch (NoSuchMethodError ignore) {
			// NoSuchMethodError - don't support setPreserveEGLContextOnPause
		}
		GLES2Renderer r = new GLES2Renderer(MainActivity.sMainActivity, 0, 0, MainActivity.workingdir);
		setRenderer(r);
		setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		renderer = new WeakReference<GLES2Renderer>(r);
	}

	// Exception devices don't support MSAA explicitly
	private boolean IsNotSupportMSAAExplicitly() {
		String model = Build.MODEL; // Capture model name
		if ( model == null ) return false;
		
		// Exception devices don't support MSAA explicitly
		if ( model.equals("GT-S7270L") ) return true;
		return false;
	}
	
    // Pushes the special action code 112233 to the renderer to signal game finalization
	public boolean SignalFinalizeGame() {
		// With no renderer the game counts as already finalized, so both this method and
		// IsGameFinalized report true.
		if ( renderer == null ) return true;
		// One pseudo-pointer at (0,0) with id 0 carries the action code through the same queue
		// that touches use.
		int[] action = {112233};
		float[] nx = {0};
        float[] ny = {0};
        int[] pointerId = {0};		
		renderer.get().PushMotionEvent(action, nx, ny, pointerId);
		return true;
	}

    
	public boolean IsGameFinalized() {
		if ( renderer != null )
			return renderer.get().IsGameFinalized();
		else
			return true;
	}

	@Override
	public void onPause()
	{
		// On pause the GL thread stops first and the renderer is told after; resume runs in the
		// reverse order so the renderer's onResume happens before the GL thread restarts.
		super.onPause();
		handleOnPause();
	}

	@Override
	public void onResume()
	{
		handleOnResume();
		super.onResume();
	}

	private void handleOnPause() {
		if ( renderer != null ) {
			renderer.get().onPause();
		}
	}

	private void handleOnResume() {
		if ( renderer != null ) {
			renderer.get().onResume();
		}
	}

	/**
	 * Only toggles the renderer's stopFrameTime flag.
	 */
	public void PauseFrameTime() {
		if ( renderer != null ) {
			renderer.get().stopFrameTime = true;
		}
	}
	public void ResumeFrameTime() {
		if ( renderer != null ) {
			renderer.get().stopFrameTime = false;
		}
	}
	
	@Override
	public boolean onTouchEvent(final MotionEvent e) {
		if ( renderer != null ) {
			// One slot per pointer, and every slot gets the same e.getAction(), which includes the
			// pointer-index bits for multi-touch actions; with two fingers down both entries share
			// that action and differ only in position and id.
			int[] action = new int[e.getPointerCount()];
			float[] nx = new float[e.getPointerCount()];
			float[] ny = new float[e.getPointerCount()];
			int[] pointerId = new int[e.getPointerCount()];
       
			for(int i=0;i<e.getPointerCount();i++){
				action[i]=e.getAction();
				nx[i] = e.getX(i);
				ny[i] = e.getY(i);
				pointerId[i]=e.getPointerId(i);      
			}
			Log.d("TouchWork", "MotionEvent.ACTION_POINTER_DOWN id:"+pointerId[0]+" e.getPointerCount:"+ e.getPointerCount());
			renderer.get().PushMotionEvent(action, nx, ny, pointerId);			
		}
		// Returning true even without a renderer keeps the view receiving the rest of each
		// gesture.
		return true;
	}
	public void PushSystemMessage(String msg, String key, String value) {
        if ( renderer != null ) {
            renderer.get().PushSystemMessage(msg, key, value);
        }
    }
    public void PushSystemMessageManyValue(String msg, String key, ArrayList<String> values) {
        if ( renderer != null ) {
            renderer.get().PushSystemMessageManyValue(msg, key, values);
        }
    }
    
    public static class IMEHandler extends Handler
    {
        private static final int HANDLER_OPEN_IME_KEYBOARD = 2;
        private static final int HANDLER_CLOSE_IME_KEYBOARD = 3;
        private static final int HANDLER_SET_TEXT = 4;

        @Override
        public void handleMessage(Message msg)
        {
            CustomGLSurfaceView customView = sCustomView.get();
            // Messages are dropped once the view is collected or before setEditText supplies a
            // field.
            if (customView == null || customView.mEditText == null)
            {
                return;
            }

            EditText edittext = customView.mEditText;
            switch (msg.what)
            {
                case HANDLER_OPEN_IME_KEYBOARD:
                {
                    edittext.setVisibility(View.VISIBLE);
                    // The text is cleared and the keyboard requested only when focus was obtained;
                    // clearing fires the watcher, which deletes the renderer's copy as well.
                    if (edittext.requestFocus())
                    {
                        edittext.setText("");
                        InputMethodManager imm = (InputMethodManager) customView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(edittext, 0);
                        Log.d("GLSurfaceView", "showSoftInput");
                    }
                    break;
                }

                case HANDLER_CLOSE_IME_KEYBOARD:
                {
                    InputMethodManager imm = (InputMethodManager) customView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
                    MainActivity.sMainActivity.moveLayout(0);
                    edittext.setVisibility(View.INVISIBLE);
                    
                    MainActivity.sMainActivity.SetHideNavigationBar();
                    Log.d("GLSurfaceView", "HideSoftInput");
                    break;
                }

                case HANDLER_SET_TEXT:
                    // Replacing the text goes through the watcher: clearing sends one delete per
                    // old character, and append sends one insert per new character, so the
                    // renderer's copy ends up equal to msg.obj.
                    edittext.setText("");
                    edittext.append((String) msg.obj);
                    break;

            }
        }
    }
    
    /**
     * Can be called from any thread, since sendMessage hands the work to the handler's thread;
     * sImeHandler is set only in the constructor, so a view must exist first.
     */
    public static void openIMEKeyboard(int left_pos)
    {
    	Message msg = new Message();
    	msg.what = IMEHandler.HANDLER_OPEN_IME_KEYBOARD;
        msg.arg1 = left_pos;
        sImeHandler.get().sendMessage(msg);
    }

    public static void closeIMEKeyboard(int left_pos)
    {
        Message msg = new Message();
        msg.what = IMEHandler.HANDLER_CLOSE_IME_KEYBOARD;
        msg.arg1 = left_pos;
        sImeHandler.get().sendMessage(msg);
    }
    
    public static void setEnteredText(String enteredText)
    {
        Message msg = new Message();
        msg.what = IMEHandler.HANDLER_SET_TEXT;
        msg.obj = enteredText;
        sImeHandler.get().sendMessage(msg);
    }

    public void insertText(final String pText)
    {
        // Forward the text to the renderer on the GL thread
        queueEvent(new Runnable()
        {
            @Override
            public void run()
            {
            	renderer.get().handleInsertText(pText);
            }
        });
    }
    
    /**
     * Queued like insertText, so deletes and inserts reach the renderer on the GL thread in the
     * order they were issued.
     */
    public void deleteBackward()
    {
    	queueEvent(new Runnable()
    	{
            @Override
            public void run()
            {
            	renderer.get().handleDeleteBackward();
            }
        });
    }
    
 // ---------------------------------------------
    // Text Watcher that watches text changes in user editing text which is hidden.
    public class IMETextWatcher implements TextWatcher
    {
        @Override
        public void beforeTextChanged(final CharSequence pCharSequence, int start, int count, int after)
        {
        	// Deletes as many characters as the whole current text holds, not just the changed
        	// range, and onTextChanged then inserts the whole new text; typing c after ab sends
        	// two deletes and then a, b, c.
        	final String string = pCharSequence.toString();
        	for( int i =0; i < string.length();++i)
        		deleteBackward();
		}

        @Override
        public void onTextChanged(final CharSequence pCharSequence, int start, int before, int count)
        {
        	final String text = pCharSequence.toString();
        	
        	for ( int i =0; i<text.length();++i){
        		final String character=text.substring(i,i+1);
        		insertText(character);        		
        	}
        }
        
        @Override
        public void afterTextChanged(Editable s){

        }
    };

    // ---------------------------------------------

    // Watches for text changes in EditText field and forwards them to the renderer
    // IME functionality.
    public void setEditText(EditText editText)
    {
        mEditText = editText;

        if (mEditText != null)
        {
            // Turning off the extract UI stops the fullscreen landscape editor from covering the
            // game while typing.
            mEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            // Each call adds another watcher to the field it is given.
            mEditText.addTextChangedListener(new IMETextWatcher());

            requestFocus();
        }
    }
	
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
    	// Both navigation bar calls run each time the window regains focus; losing focus does
    	// nothing.
    	if ( hasFocus ) {
    		MainActivity.sMainActivity.SetHideNavigationBar();
    		MainActivity.sMainActivity.SetNavigationBar();
    	}
    }
}

/*
 * Base class for full-screen screens held in one static stack, which share alert, action sheet,
 * waiter, loading and dark overlays on the same top view. readySections must run first to bind the
 * activity, top view and an empty stack. pushSectionByClass builds a section by reflection, pushes
 * it and runs init, resume and hello; the HELLO animation end backgrounds the sections below. pop
 * resumes the revealed section while the popped one animates out through bye and is detached in
 * bye_. Touches reach touched only while a section is tappable, which tracks taps, long taps and a
 * pressed overlay.
 */
package org.fendarel.iroadx;

import android.animation.Animator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.RelativeLayout;

import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Each section is the touch listener of its own root view and of the dark panel, so touches route
 * through onTouch.
 */
abstract class Section implements View.OnTouchListener {
    /**
     * The WAITER animation end calls this hook on the section that started the fade, before the
     * overlays are removed.
     */
    void stop () {}

    /**
     * These statics are shared by every section and set up by readySections; init refreshes _w, _h
     * and the centre.
     */
    static Main _activity;
    static ViewGroup _viewTop;
    static int _w, _h, _cx, _cy;
    /**
     * Index 0 is the bottom section and lastElement is the visible one.
     */
    static Stack<Section> _stack;
    static View _viewDark;
    static WaitOverlay _waiter;
    static LoadingDialog _loadingDialog;
    /**
     * One long-tap timer serves all sections: touched creates it on ACTION_DOWN and cancelTouch
     * clears it.
     */
    static Timer _timerTapAndHold;
    static AlertView _alertView;
    static ButtonActionSheet _actionSheet;
    static ChoiceActionSheet _actionSheet2;
    /**
     * Holds the view under the current press; an ACTION_DOWN is ignored while it is set.
     */
    static View _buttonTouched;
    static boolean _tryConnect;
    /**
     * onPause clears this and onResume sets it; enterBackgroundIfPaused reads it after a delay.
     */
    static boolean _isResumed;

    // Tappable flag
    boolean _tappable;

    // Widget flag
    boolean _isWidget;

    // Animation
    enum Transition {
        NONE, LEFT, TOP, RIGHT, BOTTOM, CUSTOM, FLIP_Y
    }

    /**
     * Recorded by startSection and bye, so that hello, bye_ and pop pick the matching animation.
     */
    Transition _origin = Transition.NONE;

    /**
     * touched waits DELAY_LONG_TAP for a long tap, and bye and hello animate for
     * DURATION_SECTION_ANIMATION. The 250 ms fade of the dark panel in dark and closeDark is its own.
     */
    static final int DELAY_LONG_TAP = 400;
    static final int DURATION_SECTION_ANIMATION = 250;
    /**
     * Tags the translucent pressed overlay that touched adds beside a PlainButton and cancelTouch
     * removes.
     */
    static final int TAG_BUTTON_PRESSED = 8261031;
    /**
     * The camera distance is multiplied by scaledDensity so the 3D flip keeps its depth across
     * densities; FLIP_SCALE shrinks the view to 85% while it is edge-on.
     */
    final static float FLIP_DISTANCE = 6000;
    final static float FLIP_SCALE = 0.85f;

    enum AnimationKind {
        HELLO, BYE, WAITER, POPUP, DARK, FLIP_Y, SHOW_OTHERS
    }

    /**
     * Handles an animation end by checking in order: run onEnd if set, else remove viewToRemove
     * from its parent, else act on kind.
     */
    class AnimationEndListener implements Animator.AnimatorListener {
        AnimationKind kind;
        Runnable onEnd;
        View viewToRemove;

        AnimationEndListener (AnimationKind kind) {
            this.kind = kind;
        }

        AnimationEndListener (Runnable onEnd) {
            this.onEnd = onEnd;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (onEnd != null)
                onEnd.run();
            else if (viewToRemove != null) {
                ViewGroup viewGroup = (ViewGroup) viewToRemove.getParent();
                viewGroup.removeView(viewToRemove);
            }
            else switch (kind) {
                // The new top has finished appearing, so the sections below are sent to background
                // and helloFinished runs.
                case HELLO:
                    ViewUtils.runOnUiThread(() -> pauseSectionsBelow(Section.this));
                    break;

                case BYE:
                    ViewUtils.runOnUiThread(Section.this::bye_);
                    break;

                // Both the wait overlay and LoadingDialog end with WAITER; each remover returns at
                // once when its overlay is null.
                case WAITER:
                    stop();
                    removeWaiter();
                    removeLoadingDialog();
                    break;

                case POPUP:
                    returnButtons();
                    break;

                case DARK:
                    removeDark();
                    break;

                case SHOW_OTHERS:
                    showOtherSections();
                    break;

                // Ends flipOut of the old top, after which the section already pushed on the stack
                // starts its own flip-in.
                case FLIP_Y:
                    ViewUtils.runOnUiThread(() -> startFlipIn());
                    break;
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationStart(Animator animation) {
        }

        private static void pauseSectionsBelow (Section current) {
            current.pauseBelowSections();
        }

        private static void startFlipIn () {
            // pushSectionByClass pushed the new section before calling flipOut, so lastElement is
            // the incoming one.
            Section section = _stack.lastElement();
            section.startSection(Transition.FLIP_Y);
        }
    }

    /**
     * Reached from startSection, pop and onResume; makes the section take touches again and
     * refresh through enterForeground.
     */
    private void resume () {
        _tappable = true;
        enterForeground();
    }

    private void pauseBelowSections () {
        BitmapCache.disableCache();

        // Every section except the top is sent to background; e.g. with 3 sections, indices 0 and
        // 1 are.
        for (int i = 0, count = _stack.size() - 1; i < count; i++) {
            Section s = _stack.get(i);
            s.enterBackground();
        }

        helloFinished();
    }

    /**
     * Runs 500 ms after onPause and does nothing if onResume has set _isResumed in the meantime.
     */
    private static void enterBackgroundIfPaused (Section section) {
        if (!_isResumed) section.enterBackground();
    }

    private void fireButtonTap (View button) {
        buttonTapped(button);
    }

    private void flipOut () {
        // The stack already holds the new section, so this hides everything except it and the
        // section now flipping out.
        hideOtherSections();
        _v.setCameraDistance(FLIP_DISTANCE * AppConfig.scaledDensity);
        _v.animate().alpha(0)
                .rotationY(90)
                .scaleX(FLIP_SCALE)
                .scaleY(FLIP_SCALE)
                .setListener(new AnimationEndListener(AnimationKind.FLIP_Y));
    }

    /**
     * The order matters: init creates _v, which hello then animates, and resume makes the section
     * tappable before its animation ends.
     */
    private void startSection (Transition origin) {
        _origin = origin;
        init();
        resume();
        hello();
    }

    static void pushSectionByClass (Class<?> clazz, Transition origin, Object obj) {
        pushSectionByClass(clazz, origin, obj, true);
    }

    /**
     * With removePrevious, any existing instance of clazz is dropped first, so the class appears
     * once. If reflection fails, the error is logged and nothing changes. With FLIP_Y and a
     * section to flip from, the new section is pushed now but started only when the flip-out ends.
     */
    static void pushSectionByClass (Class<?> clazz, Transition origin, Object obj, boolean removePrevious) {
        Section section = null;
        Section current = null;
        try {
            section = (Section) clazz.newInstance();
        } catch (Exception e) {
            Log.e("_M.Section", "Error in newInstance", e);
        }
        if (section == null) {
            return;
        }

        // disableCache is called in pauseBelowSections and bye_ once a transition completes.
        BitmapCache.enableCache();

        if (removePrevious) removeSectionByClass(clazz);

        if (_stack.size() > 0) {
            current = _stack.lastElement();
            // The outgoing top ignores touches until pop or onResume resumes it.
            current._tappable = false;
        }

        _stack.add(section);
        // _obj hands the caller's argument to the new section before its init runs.
        section._obj = obj;

        if (origin == Transition.FLIP_Y && current != null)
            current.flipOut();
        else
            section.startSection(origin);
    }

    /**
     * Builds a section of clazz beneath the current top without animating. The top is popped, the
     * new section is pushed and init adds its view, and then the old top is pushed back with its
     * view brought to the front. Any exception is swallowed.
     */
    void readySectionByClass (Class<?> clazz, Transition origin, Object obj, boolean removePrevious) {
        try {
            BitmapCache.enableCache();

            if (removePrevious) removeSectionByClass(clazz);

            Section s = (Section) clazz.newInstance();
            // Stack.pop throws on an empty stack, and the catch then ends the method.
            Section current = _stack.pop();
            _stack.push(s);
            s._obj = obj;
            s._origin = origin;
            s.init();

            if (current != null) {
                _stack.push(current);
                _viewTop.bringChildToFront(current._v);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Searches from the bottom and returns the lowest section whose class equals clazz exactly, so
     * subclasses don't match; returns null otherwise.
     */
    static Section getSectionByClass (Class<?> clazz) {
        Section s = null;
        if (_stack != null) {
            for (int i = 0, count = _stack.size(); i < count; i++) {
                s = _stack.get(i);
                if (s.getClass().equals(clazz)) return s;
            }
        }
        return null;
    }

    /**
     * Returns null only when _stack is null; lastElement throws on an empty stack.
     */
    static Section getCurrentSection () {
        if (_stack != null)
            return _stack.lastElement();
        else
            return null;
    }

    /**
     * Loops until no instance of clazz remains, detaching each view before removing that section
     * from the stack.
     */
    static void removeSectionByClass (Class<?> clazz) {
        Section section;
        while ((section = getSectionByClass(clazz)) != null) {
            section.removeFromViewTop();
            _stack.remove(section);
        }
    }

    /**
     * Only one alert exists at a time, so any previous one is detached before the new one is
     * built.
     */
    void alert (int alertTag, String title, String okText, int alignment, int flags) {
        if (_alertView != null) _alertView.removeFromViewTop();
        _alertView = new AlertView();
        _alertView.init();
        _alertView.showAlert(this, alertTag, title, okText, alignment, flags);
        _alertView.buildAlertView();
    }

    void alert (int alertTag, String title, String okText, String cancelText, int alignment, int flags) {
        if (_alertView != null) _alertView.removeFromViewTop();
        _alertView = new AlertView();
        _alertView.init();
        _alertView.showAlertWithButtons(this, alertTag, title, okText, cancelText, alignment, flags);
        _alertView.buildAlertView();
    }

    /**
     * The shorter overloads fill in defaults: alignment 1, flags 0 and null for missing button
     * texts; alert(title) uses tag -1.
     */
    void alert (int alertTag, String title, String okText, String cancelText, int alignment) {
        alert(alertTag, title, okText, cancelText, alignment, 0);
    }

    void alert (int alertTag, String title, String okText, String cancelText) {
        alert(alertTag, title, okText, cancelText, 1);
    }

    void alert (int alertTag, String title, String okText) {
        alert(alertTag, title, okText, null);
    }

    void alert (int alertTag, String title) {
        alert(alertTag, title, null);
    }

    void alert (String title) {
        alert(-1, title, null);
    }

    void editChanged (AlertEditText alertEditText) {}

    void alertReturned (int resultTag, boolean okTapped, boolean dismissed) {
    }

    void removeAlertView () {
        if (_alertView == null) return;

        _alertView.removeFromViewTop();
        _alertView = null;
    }

    /**
     * Like alert, keeps a single ButtonActionSheet and replaces any open one; actionSheet2 does
     * the same with ChoiceActionSheet.
     */
    void actionSheet (int tag, String[] items, String footerText) {
        if (_actionSheet != null) _actionSheet.removeFromViewTop();
        _actionSheet = new ButtonActionSheet();
        _actionSheet.init();
        _actionSheet.configure(this, tag, items, footerText);
        _actionSheet.show();
    }

    void actionSheetReturned (int resultTag, String resultText) {}

    void actionSheet2 (int tag, String[] items, String footerText) {
        if (_actionSheet2 != null) _actionSheet2.removeFromViewTop();
        _actionSheet2 = new ChoiceActionSheet();
        _actionSheet2.init();
        _actionSheet2.configure(this, tag, items, footerText);
        _actionSheet2.show();
    }

    void removeActionSheet () {
        if (_actionSheet == null) return;

        _actionSheet.removeFromViewTop();
        _actionSheet = null;
    }

    void removeActionSheet2 () {
        if (_actionSheet2 == null) return;

        _actionSheet2.removeFromViewTop();
        _actionSheet2 = null;
    }

    /**
     * Must run before any section is pushed: it takes the activity and top view from Main and
     * resets the stack and the overlay references.
     */
    static void readySections () {
        _activity = Main._activity;
        _viewTop = _activity._viewTop;
        _stack = new Stack<Section>();
        _waiter = null;
        _viewDark = null;
        _alertView = null;
        _actionSheet = null;
        _actionSheet2 = null;
        _buttonTouched = null;
    }

    /**
     * Measures _viewTop on every call; e.g. a 1080x1920 top gives a centre of 540,960. The new
     * RelativeLayout is added over the existing children, with this section as its touch listener.
     */
    void init () {
        _w = _viewTop.getWidth();
        _h = _viewTop.getHeight();
        _cx = _w / 2;
        _cy = _h / 2;

        _v = new RelativeLayout(_activity);
        _v.setOnTouchListener(this);
        _viewTop.addView(_v, _w, _h);
    }

    ViewGroup _v;
    Object _obj;

    void removeFromViewTop () {
        _viewTop.removeView(_v);
    }

    /**
     * Makes the section untappable, then animates _v out toward origin over 250 ms. Each slide
     * goes 5% past the screen; e.g. on a 1080 px wide screen, LEFT moves it 1134 px. CUSTOM hands
     * off to byeCustom, which here detaches the view at once.
     */
    void bye (Transition origin) {
        _tappable = false;
        _origin = origin;
        if (origin == Transition.CUSTOM) {
            byeCustom();
            return;
        }

        ViewPropertyAnimator anim = _v.animate()
                .setListener(new AnimationEndListener(AnimationKind.BYE))
                .setDuration(DURATION_SECTION_ANIMATION);
        switch (origin) {
            case NONE:
                anim.alpha(0);
                break;

            case LEFT:
                anim.translationX(-_w * 1.05f);
                break;

            case TOP:
                anim.translationY(-_h * 1.05f);
                break;

            case RIGHT:
                anim.translationX(_w * 1.05f);
                break;

            case BOTTOM:
                anim.translationY(_h * 1.05f);
                break;

            case FLIP_Y:
                _v.setCameraDistance(FLIP_DISTANCE * AppConfig.scaledDensity);
                anim.alpha(0)
                        .rotationY(-90)
                        .scaleX(FLIP_SCALE)
                        .scaleY(FLIP_SCALE);
                break;
        }
    }

    void helloCustom () {
    }

    void byeCustom () {
        bye_();
    }

    /**
     * Detaches _v. When leaving by FLIP_Y, the revealed section, which flipOut turned to 90
     * degrees, is turned back to face the user, and SHOW_OTHERS then restores the alpha of the
     * rest.
     */
    void bye_ () {
        BitmapCache.disableCache();
        removeFromViewTop();
        // pop has already removed this section, so lastElement is the one it uncovers.
        if (_origin == Transition.FLIP_Y && _stack.size() > 0) {
            View vt = _stack.lastElement()._v;
            vt.setCameraDistance(FLIP_DISTANCE * AppConfig.scaledDensity);
            vt.animate().alpha(1)
                    .rotationY(0)
                    .scaleX(1)
                    .scaleY(1)
                    .setListener(new AnimationEndListener(AnimationKind.SHOW_OTHERS));
        }
    }

    /**
     * Places _v off-screen or faded according to _origin and animates it into place over 250 ms,
     * after which HELLO runs pauseBelowSections. CUSTOM calls helloCustom instead and attaches no
     * HELLO listener.
     */
    void hello () {
        if (_origin == Transition.CUSTOM) {
            helloCustom();
            return;
        }

        ViewPropertyAnimator anim = _v.animate()
                .setListener(new AnimationEndListener(AnimationKind.HELLO))
                .setDuration(DURATION_SECTION_ANIMATION);
        switch (_origin) {
            case NONE:
                _v.setAlpha(0);
                anim.alpha(1);
                break;

            case LEFT:
                _v.setX(-_w);
                anim.translationX(0);
                break;

            case TOP:
                _v.setY(-_h);
                anim.translationY(0);
                break;

            case RIGHT:
                _v.setX(_w);
                anim.translationX(0);
                break;

            case BOTTOM:
                _v.setY(_h);
                anim.translationY(0);
                break;

            // Starts edge-on at -90 degrees, transparent and at 85% size, which mirrors flipOut's
            // turn to 90 degrees.
            case FLIP_Y:
                _v.setRotationY(-90);
                _v.setAlpha(0);
                _v.setScaleX(FLIP_SCALE);
                _v.setScaleY(FLIP_SCALE);
                _v.setCameraDistance(FLIP_DISTANCE * AppConfig.scaledDensity);
                anim.alpha(1)
                        .rotationY(0)
                        .scaleX(1)
                        .scaleY(1);
                break;
        }
    }

    // SECTION_FUNCTIONS
    void helloFinished () {}
    void enterForeground () {}
    void enterBackground () {}
    void returnButtons () {}
    /**
     * Tracks one press at a time in _buttonTouched. DOWN arms a 400 ms long-tap timer. UP inside
     * the view's bounds plays feedback and posts buttonTapped. CANCEL only ends the press. DOWN
     * and MOVE then go on to update the pressed overlay.
     */
    void touched (View clicked, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // A press already in progress stops another view from starting a new one.
                if (_buttonTouched != null) return;

                if (_timerTapAndHold == null) {
                    _timerTapAndHold = new Timer();
                    _timerTapAndHold.schedule(new TimerTask() {
                        private void checkLongTap () {
                            // Reads the field when the timer fires; if the press has already ended
                            // it is null, and only the timer is cleared.
                            View clicked = _buttonTouched;
                            // If longTapped returns false, the press stays active and lifting the
                            // finger still counts as a tap; true ends the press, so UP then fires
                            // nothing.
                            cancelTouch(clicked, clicked != null && longTapped(clicked));
                        }

                        @Override
                        public void run() {
                            ViewUtils.runOnUiThread(() -> checkLongTap());
                        }
                    }, DELAY_LONG_TAP);
                }
                _buttonTouched = clicked;
            } break;

            case MotionEvent.ACTION_MOVE:
                break;

            case MotionEvent.ACTION_UP: {
                if (clicked == _buttonTouched) {
                    float x = event.getX(), y = event.getY();
                    // The coordinates are relative to the touched view; e.g. a 200x80 button
                    // accepts x from 0 to 199 and y from 0 to 79.
                    if (x >= 0 && y >= 0 &&
                            x < ViewUtils.getViewWidth(clicked) && y < ViewUtils.getViewHeight(clicked)) {
                        ViewUtils.playClickFeedback();
                        ViewUtils.runOnUiThread(() -> fireButtonTap(clicked));
                    }
                    // The press is ended whether or not the finger lifted inside the view.
                    cancelTouch(clicked, true);
                }
                // touchUp runs on every UP and CANCEL, even for views that were not the active
                // press.
                touchUp();
            } return;

            case MotionEvent.ACTION_CANCEL: {
                if (clicked == _buttonTouched) {
                    cancelTouch(clicked, true);
                }
                touchUp();
            } return;

            default:
                return;
        }

        // Show a pressed overlay while the touch stays inside the button
        if (clicked == _buttonTouched && clicked instanceof ViewUtils.PlainButton) {
            float x = event.getX(), y = event.getY();
            ViewGroup parent = (ViewGroup) clicked.getParent();
            if (parent != null) {
                View panel = parent.findViewWithTag(TAG_BUTTON_PRESSED);
                // Leaving the bounds removes the overlay and re-entering adds it back, but the
                // press stays active until UP or CANCEL.
                if (x < 0 || y < 0 || x >= ViewUtils.getViewWidth(clicked) || y >= ViewUtils.getViewHeight(clicked)) {
                    if (panel != null)
                        parent.removeView(panel);
                }
                else {
                    if (panel == null) {
                        // The overlay is added to the parent at the button's own position and
                        // size, leaving the button itself unchanged.
                        panel = ViewUtils.addColorPanel(parent, clicked.getX(), clicked.getY(),
                                ViewUtils.getViewWidth(clicked), ViewUtils.getViewHeight(clicked), 0x20000000);
                        panel.setTag(TAG_BUTTON_PRESSED);
                    }
                }
            }
        }
    }

    /**
     * Always clears the long-tap timer. Only when doEvent is true and a view is given does it
     * remove that view's pressed overlay and, if it is the current press, clear _buttonTouched.
     */
    void cancelTouch (View clicked, boolean doEvent) {
        if (doEvent && clicked != null) {
            ViewGroup parent = (ViewGroup) clicked.getParent();
            if (parent != null) {
                View panel = parent.findViewWithTag(TAG_BUTTON_PRESSED);
                if (panel != null) parent.removeView(panel);
            }

            if (clicked == _buttonTouched) _buttonTouched = null;
        }

        if (_timerTapAndHold != null) {
            _timerTapAndHold.cancel();
            _timerTapAndHold = null;
        }
    }

    void touchUp () {}
    boolean longTapped (View longTapped) {return false;}
    void buttonTapped (View button) {}

    boolean backTapped () {return false;}

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The root view is skipped unless _isWidget, so touched sees child views and the dark
        // panel; returning true consumes every event, including those on the root.
        if (_tappable && (view != _v || _isWidget))
            touched(view, event);

        return true;
    }

    void permissionResult(String[] permissions, int[] grantResults) {
    }

    // HELPER FUNCTIONS

    public static String L(String key) {
        return AppConfig.localize(key);
    }

    void LoadingDialog (String message) {
        LoadingDialog(null, message);
    }

    /**
     * Keeps only one loading dialog: if one is open the callback is just posted, otherwise it
     * becomes the new dialog's onOpened, which runs once show has built the views.
     */
    void LoadingDialog (Runnable callback, String message) {
        if (_loadingDialog != null)
            ViewUtils.runOnUiThread(callback);
        else {
            _loadingDialog = new LoadingDialog(callback);
            _loadingDialog.message = message;
            _loadingDialog.init();
            _loadingDialog.show();
        }
    }

    void dark () {
        dark(0xff000000);
    }

    void white () {
        dark(0xffffffff);
    }

    /**
     * Creates the full-screen panel once and reuses it, so color applies only at creation. Every
     * call brings the panel to the top and fades it in over 250 ms, and it sends its touches to
     * this section.
     */
    void dark (int color) {
        if (_viewDark == null) {
            _viewDark = ViewUtils.addColorPanel(_viewTop, 0, 0, _w, _h, color);
            _viewDark.setOnTouchListener(this);
            _viewDark.setAlpha(0);
        }
        _viewDark.bringToFront();
        _viewDark.animate()
                .alpha(1)
                .setDuration(250);
    }

    void removeDark () {
        if (_viewDark == null) return;

        _viewTop.removeView(_viewDark);
        _viewDark = null;
    }

    /**
     * Fades the panel out, and the DARK end handler then detaches it through removeDark.
     */
    void closeDark () {
        if (_viewDark == null) return;

        _viewDark.animate()
                .alpha(0)
                .setListener(new AnimationEndListener(AnimationKind.DARK))
                .setDuration(250);
    }

    void waiter () {
        waiter(null);
    }

    void waiter (Runnable callback) {
        if (_waiter != null)
            ViewUtils.runOnUiThread(callback);
        else {
            _waiter = new WaitOverlay(callback);
            _waiter.init();
            _waiter.show();
        }
    }

    void closeWaiter () {
        closeWaiter(null);
    }

    /**
     * With no waiter open, the callback is posted at once.
     */
    void closeWaiter (Runnable callback) {
        if (_waiter != null)
            _waiter.hideAfterMinimum(callback);
        else
            ViewUtils.runOnUiThread(callback);
    }

    /**
     * Reached from the WAITER end: detaches the overlay and runs its pending hide before the
     * reference is cleared.
     */
    void removeWaiter () {
        if (_waiter == null) return;

        _waiter.removeFromViewTop();
        _waiter.runPendingHide();
        _waiter = null;
    }

    void closeLoadingDialog () {
        closeLoadingDialog(null);
    }

    void closeLoadingDialog (Runnable callback) {
        if (_loadingDialog != null)
            _loadingDialog.dismiss(callback);
        else
            ViewUtils.runOnUiThread(callback);
    }

    /**
     * Reached from the WAITER end: detaches the dialog, runs the callback given to dismiss, then
     * clears the slot so a new dialog can open.
     */
    void removeLoadingDialog () {
        if (_loadingDialog == null) return;

        _loadingDialog.removeFromViewTop();
        _loadingDialog.runCallback();
        _loadingDialog = null;
    }

    boolean pop () {
        return pop(null);
    }

    /**
     * Refuses to remove the last section and returns false. Otherwise the revealed section resumes
     * at once, while the popped one leaves by origin or, when that is null, by the transition it
     * arrived with; e.g. a section that slid in from LEFT slides back out to the left.
     */
    boolean pop (Transition origin) {
        if (_stack != null && _stack.size() > 1) {
            Section s = _stack.pop();
            if (_stack.size() > 0) _stack.lastElement().resume();
            if (origin == null) origin = s._origin;
            s.bye(origin);
            return true;
        }
        return false;
    }

    void showOtherSections () {
        for (int j = 0, count = _stack.size(); j < count - 1; j++)
            _stack.get(j)._v.setAlpha(1);
    }

    /**
     * Stops two below the top; e.g. with 4 sections, only indices 0 and 1 are hidden.
     */
    void hideOtherSections () {
        for (int j = 0, count = _stack.size(); j < count - 2; j++)
            _stack.get(j)._v.setAlpha(0);
    }

    /**
     * Handles back in priority order: a waiter or dark panel swallows it, then an open alert or
     * action sheet is closed, then the top section may take it through backTapped, and otherwise
     * the top is popped. Returns false when the stack is empty or a single section declines.
     */
    static boolean onBackPressed () {
        if (_waiter != null || _viewDark != null) return true;

        if (_alertView != null) {
            _alertView.dismissAlert();
            return true;
        }

        if (_actionSheet != null) {
            _actionSheet.cancel();
            return true;
        }

        if (_actionSheet2 != null) {
            _actionSheet2.cancel();
            return true;
        }

        if (_stack != null && _stack.size() > 0) {
            Section s = _stack.lastElement();
            if (s.backTapped()) return true;

            return s.pop();
        }

        return false;
    }

    static void onPause () {
        _isResumed = false;
        if (_stack != null && _stack.size() > 0) {
            Section section = _stack.lastElement();
            // If onResume runs within 500 ms, enterBackgroundIfPaused finds _isResumed true and
            // does nothing.
            ViewUtils.runOnUiThreadDelayed(() -> enterBackgroundIfPaused(section), 500);
        }
    }

    /**
     * Re-enables touches on the top section and calls its enterForeground.
     */
    static void onResume () {
        _isResumed = true;
        if (_stack != null && _stack.size() > 0)
            _stack.lastElement().resume();
    }
}

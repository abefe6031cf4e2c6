/*
 * Runnable that performs one deferred action on a single stored object, chosen by the kind fixed
 * at construction. Cases 0 through 26 each cast that object to a specific type, and every other
 * kind falls to the CarouselLayoutManager branch. Most branches pass the object straight to one
 * static method. The rest run inline: a lifecycle pause and stop dispatch, one-shot and
 * cancellable tasks, a side-sheet settle step, dropdown and layout refreshes, one frame of
 * spring-driven animation and an emoji font load reported to a callback. An object that does not
 * match its kind's cast fails with ClassCastException.
 */
package androidx.compose.material.ripple;

import android.animation.ValueAnimator;
import android.app.PendingIntent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.os.Trace;
import android.view.Choreographer;

import androidx.compose.ui.Actual_androidKt;
import androidx.compose.ui.contentcapture.AndroidContentCaptureManager;
import androidx.compose.ui.text.input.TextInputServiceAndroid;
import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.i0;
import androidx.lifecycle.n_2;
import androidx.lifecycle.y;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.carousel.CarouselLayoutManager;
import com.google.android.material.sidesheet.SideSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.installations.FirebaseInstallations;
import com.evviro.i.widgets.pack.BluetoothPermissionDialog;
import com.evviro.i.widgets.pack.NotesWidgetConfigActivity;
import com.evviro.i.widgets.pack.services.PedometerService;
import com.evviro.i.widgets.pack.services.WidgetKeepAliveService;
import com.evviro.i.widgets.pack.widgets.applauncher.AppLauncherWidgetConfigActivity;
import com.evviro.i.widgets.pack.widgets.music.MusicConfig;
import com.evviro.i.widgets.pack.widgets.settings.AutoRotateManager;
import com.onesignal.common.threading.Waiter;
import com.onesignal.core.internal.application.impl.ApplicationService;
import com.onesignal.core.internal.purchases.impl.TrackGooglePurchase;

import callbacks.LoadCallback;

import collection.KeyValueMap;

import drag.DragHelper;

import emoji.EmojiMetadata;

import files.FontFiles;

import fonts.FontResult;

import inputs.ProductDetailsHolder;
import inputs.StringCallback;

import java.nio.MappedByteBuffer;
import java.util.ArrayList;

import jobs.CancellableJob;

import loader.FontLoader;

import physics.AnimationScheduler;
import physics.DurationScaleListener;
import physics.MotionState;
import physics.PhysicsAnimation;
import physics.SheetDismissListener;

import queue.TaskQueue;

import runner.TaskRunner;

import sheets.OptionSelectListener;

import tasks.DeferredTask;
import tasks.OneShotTask;

import typeface.TypefaceFactory;

import util.ValueHolder;

public final class a_2 implements Runnable {

    /**
     * Branch selector for run; it never changes after construction.
     */
    public final int g;
    /**
     * The target object, cast differently in each branch.
     */
    public final Object h;

    public a_2(Object obj, int kind) {
        this.g = kind;
        this.h = obj;
    }

    @Override
    public final void run() {
        int i = this.g;
        Object obj = this.h;

        switch (i) {
            case 0:
                RippleHostView.a((RippleHostView) obj);
                return;
            case 1:
                Actual_androidKt.a((functions.ActionCallback) obj);
                return;
            case 2:
                AndroidContentCaptureManager.a((AndroidContentCaptureManager) obj);
                return;
            case 3:
                TextInputServiceAndroid.a((TextInputServiceAndroid) obj);
                return;
            case 4:
                i0 owner = (i0) obj;
                n_2 pauseEvent = n_2.ON_PAUSE;
                y registry = owner.l;
                // ON_STOP is checked after the pause step because that step may just have set i.
                // So when both h and g are 0, one run dispatches ON_PAUSE and then ON_STOP. j is
                // set only when ON_STOP is sent.
                if (owner.h == 0) {
                    owner.i = true;
                    registry.e(pauseEvent);
                }
                if (owner.g == 0 && owner.i) {
                    registry.e(n_2.ON_STOP);
                    owner.j = true;
                    return;
                }
                return;
            case 5:
                FirebaseInstallations.d((FirebaseInstallations) obj);
                return;
            case 6:
                BluetoothPermissionDialog.runDelayed((BluetoothPermissionDialog) obj);
                return;
            case 7:
                NotesWidgetConfigActivity.hideSystemBars((NotesWidgetConfigActivity) obj);
                return;
            case 8:
                NotesWidgetConfigActivity.scrollToBottom((NestedScrollView) obj);
                return;
            case 9:
                PedometerService.runScheduled((PedometerService) obj);
                return;
            case 10:
                WidgetKeepAliveService.runKeepAlive((WidgetKeepAliveService) obj);
                return;
            case 11:
                AppLauncherWidgetConfigActivity.finishActivity((AppLauncherWidgetConfigActivity) obj);
                return;
            case 12:
                MusicConfig.finishAfterSave((MusicConfig) obj);
                return;
            case 13:
                ApplicationService.b((Waiter) obj);
                return;
            case 14:
                TrackGooglePurchase.a((TrackGooglePurchase) obj);
                return;
            case 15:
                OneShotTask task = (OneShotTask) obj;
                Runnable runnable = task.pendingAction;
                if (runnable != null) {
                    runnable.run();
                    // Clearing the action after it runs makes a second run of this kind do
                    // nothing.
                    task.pendingAction = null;
                }
                return;
            case 16:
                DeferredTask.execute((DeferredTask) obj);
                return;
            case 17:
                CancellableJob job = (CancellableJob) obj;
                // A null job is accepted and ignored; otherwise it is cancelled with a null cause.
                if (job != null) {
                    job.cancel(null);
                    return;
                }
                return;
            case 18:
                AutoRotateManager.sendPendingIntent((PendingIntent) obj);
                return;
            case 19:
                EmojiMetadata source = (EmojiMetadata) obj;
                TaskRunner taskRunner = (TaskRunner) source.executor;
                // Nothing runs here directly: a new task wrapping the source is queued on the
                // source's executor, which must be a TaskQueue.
                com.google.firebase.crashlytics.internal.a_2 crashlyticsTask = new com.google.firebase.crashlytics.internal.a_2(source, 23);
                TaskQueue taskQueue = (TaskQueue) taskRunner;
                taskQueue.enqueue(crashlyticsTask);
                return;
            case 20:
                OptionSelectListener listener = (OptionSelectListener) obj;
                // Clears settlePending first. While the drag helper's continueSettling still
                // returns true, settleTo runs again with the same targetState. Only once settling
                // has stopped, and only if the behavior's h equals 2, is x applied to the target.
                listener.settlePending = false;
                SideSheetBehavior behavior = (SideSheetBehavior) listener.behavior;
                DragHelper dragHelper = behavior.i;
                if (dragHelper != null && dragHelper.continueSettling()) {
                    listener.settleTo(listener.targetState);
                    return;
                }
                if (behavior.h == 2) {
                    behavior.x(listener.targetState);
                    return;
                }
                return;
            case 21:
                ((StringCallback) obj).setActive(true);
                return;
            case 22:
                ProductDetailsHolder dropdownHolder = (ProductDetailsHolder) obj;
                // The popup state is read once, so the update call and the stored flag agree.
                boolean popupShowing = dropdownHolder.dropdownView.isPopupShowing();
                dropdownHolder.updateDropdownState(popupShowing);
                dropdownHolder.dropdownShowing = popupShowing;
                return;
            case 23:
                ((TextInputLayout) obj).k.requestLayout();
                return;
            case 24:
                // Advances every running animation by one frame and schedules the next frame if needed.
                AnimationScheduler scheduler = (AnimationScheduler) ((AnimationScheduler) obj).owner.scheduler;
                // Two clock reads are taken. uptimeMillis is the frame time stored in
                // lastFrameTime and used for deltas. uptimeMillis2, read just after it, is
                // compared with delayed start times.
                long uptimeMillis = SystemClock.uptimeMillis();
                ArrayList animations = scheduler.animations;
                long uptimeMillis2 = SystemClock.uptimeMillis();
                for (int index = 0; index < animations.size(); index++) {
                    PhysicsAnimation animation = (PhysicsAnimation) animations.get(index);
                    // Null slots belong to animations that finished earlier and are skipped until
                    // the list is compacted below.
                    if (animation != null) {
                        KeyValueMap startTimes = scheduler.delayedStartTimes;
                        Long startTime = (Long) startTimes.get(animation);
                        // An animation whose delayed start time is not yet strictly before now is
                        // skipped this frame and stays in the list. Once started, its entry is
                        // removed so it is no longer checked.
                        if (startTime == null || startTime < uptimeMillis2) {
                            if (startTime != null) {
                                startTimes.remove(animation);
                            }
                            long lastFrameTime = animation.lastFrameTime;
                            // A lastFrameTime of 0 marks the first frame. It only records the time
                            // and pushes the current value, with no spring step, so the first real
                            // delta is measured from here.
                            if (lastFrameTime == 0) {
                                animation.lastFrameTime = uptimeMillis;
                                animation.setPropertyValue(animation.value);
                            } else {
                                animation.lastFrameTime = uptimeMillis;
                                float durationScale = PhysicsAnimation.getScheduler().durationScale;
                                // The elapsed time is divided by the duration scale; for example,
                                // 16 ms at scale 0.5 gives a 32 ms step. A scale of 0 uses
                                // Integer.MAX_VALUE instead of dividing by zero.
                                long deltaTime = durationScale == 0.0f ? Integer.MAX_VALUE : (long) ((uptimeMillis - lastFrameTime) / durationScale);
                                int finished = 1;
                                // An end request jumps straight to the final position, applying
                                // any pending target first. Velocity becomes zero and finished
                                // stays 1.
                                if (animation.endRequested) {
                                    float pendingPosition = animation.pendingPosition;
                                    if (pendingPosition != Float.MAX_VALUE) {
                                        animation.spring.finalPosition = pendingPosition;
                                        animation.pendingPosition = Float.MAX_VALUE;
                                    }
                                    animation.value = (float) animation.spring.finalPosition;
                                    animation.velocity = 0.0f;
                                    animation.endRequested = false;
                                } else {
                                    // A pending target splits the step in two. The first half
                                    // steps toward the old final position, the target is then
                                    // swapped, and the second half continues from the midpoint
                                    // state. For a 16 ms delta that is two 8 ms steps; 17 ms also
                                    // gives two 8 ms halves, because of integer division.
                                    if (animation.pendingPosition != Float.MAX_VALUE) {
                                        SheetDismissListener spring = animation.spring;
                                        float currentValue = animation.value;
                                        float currentVelocity = animation.velocity;
                                        long halfDelta = deltaTime / 2;
                                        MotionState halfState = spring.updateValues(currentValue, currentVelocity, halfDelta);
                                        SheetDismissListener spring2 = animation.spring;
                                        spring2.finalPosition = animation.pendingPosition;
                                        animation.pendingPosition = Float.MAX_VALUE;
                                        MotionState fullState = spring2.updateValues(halfState.value, halfState.velocity, halfDelta);
                                        animation.value = fullState.value;
                                        animation.velocity = fullState.velocity;
                                    } else {
                                        MotionState state = animation.spring.updateValues(animation.value, animation.velocity, deltaTime);
                                        animation.value = state.value;
                                        animation.velocity = state.velocity;
                                    }
                                    // The value is clamped into the finite float range so later
                                    // arithmetic and the property setter never see infinity.
                                    animation.value = Math.max(animation.value, -Float.MAX_VALUE);
                                    float clamped = Math.min(animation.value, Float.MAX_VALUE);
                                    animation.value = clamped;
                                    SheetDismissListener settledSpring = animation.spring;
                                    // The animation settles only when both thresholds are met. For
                                    // example, with a final position of 100, a value of 99.9 and a
                                    // value threshold of 0.5, a velocity below its threshold snaps
                                    // the value to 100 and leaves finished at 1.
                                    if (Math.abs(animation.velocity) < settledSpring.velocityThreshold
                                            && Math.abs(clamped - (float) settledSpring.finalPosition) < settledSpring.valueThreshold) {
                                        animation.value = (float) animation.spring.finalPosition;
                                        animation.velocity = 0.0f;
                                    } else {
                                        // Zero keeps the animation running into the next frame.
                                        finished = 0;
                                    }
                                }
                                animation.value = Math.min(animation.value, Float.MAX_VALUE);
                                animation.value = Math.max(animation.value, -Float.MAX_VALUE);
                                animation.setPropertyValue(animation.value);
                                // A finished animation is marked not running and dropped from the
                                // active scheduler's delayed-start map.
                                if (finished != 0) {
                                    ArrayList endListeners = animation.endListeners;
                                    animation.running = false;
                                    AnimationScheduler activeScheduler = PhysicsAnimation.getScheduler();
                                    activeScheduler.delayedStartTimes.remove(animation);
                                    ArrayList activeAnimations = activeScheduler.animations;
                                    int indexOf = activeAnimations.indexOf(animation);
                                    if (indexOf >= 0) {
                                        // The slot is set to null rather than removed, so indices
                                        // in the loop above stay valid. listDirty defers
                                        // compaction until after the loop.
                                        activeAnimations.set(indexOf, null);
                                        activeScheduler.listDirty = true;
                                    }
                                    // The reset makes the next start take the first-frame path
                                    // again.
                                    animation.lastFrameTime = 0L;
                                    for (int listenerIndex = 0; listenerIndex < endListeners.size(); listenerIndex++) {
                                        if (endListeners.get(listenerIndex) != null) {
                                            endListeners.get(listenerIndex).getClass();
                                            throw new ClassCastException();
                                        }
                                    }
                                    // Null listeners are removed back to front so removals do not
                                    // shift entries still to be checked.
                                    for (int size = endListeners.size() - 1; size >= 0; size--) {
                                        if (endListeners.get(size) == null) {
                                            endListeners.remove(size);
                                        }
                                    }
                                }
                            }
                        } else {
                            continue;
                        }
                    }
                }
                // Compaction also runs back to front and happens only when some slot was nulled
                // during this frame.
                if (scheduler.listDirty) {
                    for (int size2 = animations.size() - 1; size2 >= 0; size2--) {
                        if (animations.get(size2) == null) {
                            animations.remove(size2);
                        }
                    }
                    // On API 33 and above, an empty list unregisters the duration-scale listener
                    // and clears its holder. This keeps the two from being left registered
                    // together with no animations.
                    if (animations.size() == 0 && Build.VERSION.SDK_INT >= 33) {
                        ValueHolder scaleHolder = scheduler.scaleListenerHolder;
                        ValueAnimator.unregisterDurationScaleChangeListener((DurationScaleListener) scaleHolder.value);
                        scaleHolder.value = null;
                    }
                    scheduler.listDirty = false;
                }
                // Another frame callback is posted only while animations remain, so the frame loop
                // stops by itself once the list is empty.
                if (animations.size() > 0) {
                    ((Choreographer) scheduler.choreographerHolder.value).postFrameCallback(new androidx.compose.ui.text.input.a_2(scheduler.frameCallback, 1));
                    return;
                }
                return;
            case 25:
                // Loads the emoji font and reports the result to the registered callback.
                FontLoader fontLoader = (FontLoader) obj;
                // With no callback registered, the run returns before fetching anything.
                synchronized (fontLoader.lock) {
                    if (fontLoader.callback == null) {
                        return;
                    }
                }
                try {
                    FontResult font = fontLoader.fetchFont();
                    int resultCode = font.resultCode;
                    if (resultCode == 2) {
                        // Only acquires and releases the lock.
                        synchronized (fontLoader.lock) {
                        }
                    }
                    // Any non-zero result code is turned into an exception. The outer catch then
                    // reports it through onFailed.
                    if (resultCode != 0) {
                        throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
                    }
                    EmojiMetadata metadata;
                    try {
                        // The nested try/finally blocks close each trace section, inner then
                        // outer, even when typeface or metadata creation throws.
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                        Typeface typeface = TypefaceFactory.create(fontLoader.context, new FontResult[]{font}, 0);
                        MappedByteBuffer buffer = FontFiles.mapFile(fontLoader.context, font.uri);
                        // A missing buffer or typeface is treated as a failure and goes to the
                        // same onFailed path.
                        if (buffer == null || typeface == null) {
                            throw new RuntimeException("Unable to open file.");
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create");
                            metadata = new EmojiMetadata(typeface, FontFiles.readMetadata(buffer));
                        } finally {
                            Trace.endSection();
                        }
                    } finally {
                        Trace.endSection();
                    }
                    // The callback is read again under the lock, since it may have become null
                    // while the font was being loaded.
                    synchronized (fontLoader.lock) {
                        LoadCallback callback = fontLoader.callback;
                        if (callback != null) {
                            callback.onLoaded(metadata);
                        }
                    }
                    // cleanup runs on both the success path and the failure path.
                    fontLoader.cleanup();
                } catch (Throwable th) {
                    // Every exception from fetching, building or delivering ends here and is
                    // passed to the callback if one is still set.
                    synchronized (fontLoader.lock) {
                        LoadCallback callback = fontLoader.callback;
                        if (callback != null) {
                            callback.onFailed(th);
                        }
                    }
                    fontLoader.cleanup();
                }
                return;
            case 26:
                MaterialButton.a((MaterialButton) obj);
                return;
            default:
                ((CarouselLayoutManager) obj).r0();
                return;
        }
    }
}

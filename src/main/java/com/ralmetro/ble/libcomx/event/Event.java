/*
 * postEvent snapshots the listeners and children, delivers to its own listeners, then posts the
 * same type and data down the child tree. Children share the parent's sender and type but not its
 * executor, and their tags let clear(tag) drop whole listener groups. Because the lists are
 * copy-on-write, a registration or removal during delivery does not change the snapshot being
 * delivered.
 */
package com.ralmetro.ble.libcomx.event;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * Observable with child sub-events. Each (sub-)event calls its listeners through its executor,
 * or on the posting thread when it has none.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class Event<T> {
    private final Object mSender;
    private final int mEvtType;
    private final CopyOnWriteArrayList<IEventListener> mListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<Event<T>> mChildren = new CopyOnWriteArrayList<>();
    private Event<T> mParent;
    private Object mTag;
    private boolean mOneshot;
    private volatile Executor mExecutor;

    public Event(Object sender, int evtType) {
        mSender = sender;
        mEvtType = evtType;
    }

    Object getTag() {
        return mTag;
    }

    /**
     * An untagged child event.
     */
    public Event<T> subEvent() {
        return subEvent(null, false);
    }

    public Event<T> subEvent(Object tag) {
        return subEvent(tag, false);
    }

    /**
     * @param oneshot the child detaches itself after its first delivery
     */
    public Event<T> subEvent(Object tag, boolean oneshot) {
        // A child starts with no executor; when posted from the parent, it delivers on the posting
        // thread.
        Event<T> child = new Event<>(mSender, mEvtType);
        child.mParent = this;
        child.mTag = tag;
        child.mOneshot = oneshot;
        mChildren.add(child);
        return child;
    }

    public Event<T> setExecutor(Executor executor) {
        mExecutor = executor;
        return this;
    }

    public Event<T> setDisposer(EventDisposer disposer) {
        disposer.add(this);
        return this;
    }

    public void register(IEventListener listener) {
        // addIfAbsent keeps a listener that is registered twice only once.
        mListeners.addIfAbsent(listener);
    }

    public void register2(IEventListener<? super T> listener) {
        mListeners.addIfAbsent(listener);
    }

    public void remove(IEventListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Remove every listener and child; a child is also detached from its parent.
     */
    public void clear() {
        mListeners.clear();
        mChildren.clear();
        if (mParent != null) mParent.mChildren.remove(this);
    }

    /**
     * Remove children tagged with tagOrListener and listeners equal to it, here and below.
     */
    public void clear(Object tagOrListener) {
        mListeners.remove(tagOrListener);
        for (Event<T> child : mChildren) {
            // Tags are compared with equals; a matching child is cleared and detached, and any
            // other child is searched further down.
            if (child.mTag != null && child.mTag.equals(tagOrListener)) child.clear();
            else child.clear(tagOrListener);
        }
    }

    public void postEvent(T data) {
        postEvent(mEvtType, data);
    }

    /**
     * Post with an explicit event type (a frame type for received frames).
     */
    public void postEvent(int evtType, T data) {
        // The snapshots are taken before a one-shot clear, so this delivery still reaches
        // everything while later posts do not.
        Object[] listeners = mListeners.toArray();
        Object[] children = mChildren.toArray();
        if (mOneshot) clear();
        Executor executor = mExecutor;
        for (Object o : listeners) {
            IEventListener l = (IEventListener) o;
            // Without an executor a listener runs synchronously, and an exception it throws
            // reaches the poster and skips the remaining listeners.
            if (executor == null) l.onEvent(mSender, evtType, data);
            else executor.execute(() -> l.onEvent(mSender, evtType, data));
        }
        // Children get the type given here, not their own mEvtType.
        for (Object child : children) ((Event<T>) child).postEvent(evtType, data);
    }
}

package com.tordetec.appsponsorsdk.messaging;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * This class maintains a pairing rule between message classes and receivers.<br/>
 * Instances are obtained by calling getInstance(int).
 * <p>
 * usage:<br/>
 * <ol>
 * <li>define a message receiver, which implements IMessageReciver. <br/>
 *    Use MessageCenter.registerMessageReceiver to pass it together with
 *    the message class it should receive</li>
 *
 * <li>after the receiver instance is created (and a reference is held somewhere),
 *    pass it to MessageCenter.registerMessageReceiver(...)</li>
 * <li><b>note</b> The Message center only holds a weak reference of the message receiver object.
 *    As long as there is no strong reference linked to the receiver,
 *    the object is able to be GC'ed</li>
 * </ol>
 */
public class MessageCenter {

    /**
     * define message content.
     */
    public interface IMessage {

        String getMessage();

        Object getObject();

    }

    /**
     * define the message receiver. It should define how to handle the received messages here
     */
    public interface IMessageReciver {

        void onMessage(IMessage message);

    }

    /**
     * Indexed by token; shared by every caller in the process.
     */
    private static ArrayList<MessageCenter> instances = new ArrayList<MessageCenter>();
    /**
     * define the matching rule
     */
    private Map<Class<?>, WeakReference<IMessageReciver>> receiverMap;

    /**
     * instances are created through getInstance(int).
     */
    private MessageCenter() {
        receiverMap = new HashMap<Class<?>, WeakReference<IMessageReciver>>();
    }

    /**
     * <p>
     * Get the instance at the given index. <br/>
     * <br/>
     * If there are not yet enough instances, new ones are appended.
     */
    public static synchronized MessageCenter getInstance(int token) {
        // Appends instances until the token's index exists. A negative token throws
        // IndexOutOfBoundsException.
        if (instances.size() <= token) {
            synchronized (MessageCenter.class) {
                while (instances.size() <= token) {
                    instances.add(new MessageCenter());
                }
            }
        }
        return instances.get(token);
    }

    /**
     * <p>
     * Register a receiver.<br/>
     * <br/>
     * The target receiver should implement IMessageReciver. <br/>
     * Register a class to match with the outgoing message.<br/>
     * Messages whose class is exactly the filter class are passed to the
     * target receiver.
     */
    public void registerMessageReceiver(IMessageReciver reciver, Class<?> classfilter) {
        // Null receiver or class is ignored without error.
        if (reciver != null && classfilter != null) {
            // The lock is MessageCenter.class, shared by all instances, so registering and sending
            // on any instance serialize against each other.
            synchronized (MessageCenter.class) {
                // put weak reference, so it is GC-able.
                WeakReference<IMessageReciver> ref = new WeakReference<IMessageReciver>(reciver);
                receiverMap.put(classfilter, ref);
            }
        }

    }

    /**
     * Delivers a message to at most one receiver, synchronously, on the caller's thread.
     */
    public void sendMessage(IMessage message) {
        synchronized (MessageCenter.class) {
            // Matches only the exact runtime class; a subclass of a registered class is not
            // delivered. A null message throws NullPointerException.
            WeakReference<IMessageReciver> ref = receiverMap.get(message.getClass());

            if (ref != null) {
                IMessageReciver reciver = ref.get();
                // A collected receiver drops the message silently; its map entry stays until it is
                // replaced.
                if (reciver != null) {
                    // Runs while the class lock is held, so a slow receiver blocks other threads
                    // sending or registering.
                    reciver.onMessage(message);
                }
            }
        }
    }
}

/*
 * Adapts a Socket.IO listener so many events can feed one callback: each instance remembers the
 * event name it was registered for and passes it on with the raw arguments.
 */
package cn.priratra.gms.connect;

import io.socket.emitter.Emitter;

class SocketEventListener extends Emitter implements Emitter.Listener {

    private Listener mListener;
    private String mEvent;

    public SocketEventListener(String event, Listener listener) {
        this.mEvent = event;
        this.mListener = listener;
    }

    @Override
    public void call(Object... args) {
        if(mListener!=null){
            mListener.onEventCall(mEvent, args);
        }
    }


    public static interface Listener {
        public void onEventCall(String event, Object... args);
    }
}

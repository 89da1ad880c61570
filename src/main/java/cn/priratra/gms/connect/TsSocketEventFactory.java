/*
 * Keeps a registry of event callbacks grouped by event type, each type holding a list that may
 * contain several callbacks. Callers add callbacks per type and look up a type's list to dispatch.
 * Callbacks are dropped either a whole type at a time or, across every type, by the tag each
 * callback reports.
 */
package cn.priratra.gms.connect;

import cn.priratra.gms.utils.EmptyUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class TsSocketEventFactory {
    private Map<String, Vector<EventInterface>> sEventInterfaceMap = new ConcurrentHashMap<>();

    public Vector<EventInterface> getEvent(String type){
        if(sEventInterfaceMap == null){
            return null;
        }
        return sEventInterfaceMap.get(type);
    }

    /**
     * Synchronized so that two adds for a new type cannot each create a list and lose one
     * another's entries; adding the same callback twice keeps both.
     */
    public synchronized void addEventInterface(String type, EventInterface notifyInterface){
        Vector<EventInterface> eventInterfaces = sEventInterfaceMap.get(type);
        if(eventInterfaces == null){
            eventInterfaces = new Vector<>();
        }
        eventInterfaces.add(notifyInterface);
        sEventInterfaceMap.put(type,eventInterfaces);
    }

    public void removeEventInterface(String type){
        if(null == getEvent(type)){
            return;
        }
        sEventInterfaceMap.remove(type);
    }

    /**根据tag取消订阅
     * @param tag
     */
    public void removeEventInterfaceByTag(String tag){
        if(sEventInterfaceMap == null){
            return;
        }
        if(EmptyUtils.isEmpty(tag)){
            return;
        }
        // Lists are left in the map after their last callback is removed, so getEvent may return
        // an empty Vector rather than null.
        for(Map.Entry<String, Vector<EventInterface>> entry : sEventInterfaceMap.entrySet()){
            List<EventInterface> eventInterfaces = entry.getValue();
            if(eventInterfaces == null){
                continue;
            }
            for(Iterator<EventInterface> it = eventInterfaces.iterator();it.hasNext();){
                EventInterface eventInterface = it.next();
                if(eventInterface == null){
                    continue;
                }
                String eventTag = eventInterface.getTag();
                if(tag.equals(eventTag)){
                    //删除队列
                    it.remove();
                }
            }
        }
    }


    public void clear(){
        if(sEventInterfaceMap != null){
            sEventInterfaceMap.clear();
        }
    }
}

/*
 * Keeps the client's live visual packets keyed by id. accept filters them by dimension and
 * revision, drops removed, expired or geometry-less packets, and turns server expiry into a client
 * end tick. tick, trim and forget later remove entries by end tick, style priority or entity.
 */
package dev.pellavex.tensuraheavenlyvirtues.visual;

import dev.pellavex.tensuraheavenlyvirtues.network.VisualPayload;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/** Tracks visual packets by id with revision ordering, lifetimes and a size budget. */
public final class VisualTimeline {
    public record Entry(VisualPayload packet,long received,long ends){
        /**
         * Adds the time since start as the server saw it when sending to the client ticks since
         * receipt, floored at zero.
         */
        public double age(double gameTick){return Math.max(0,packet.serverTick()-packet.start()+gameTick-received);}
        public double remaining(double gameTick){return Math.max(0,ends-gameTick);}
    }

    private final Map<Long,Entry> entries=new LinkedHashMap<>();
    /**
     * Holds the highest revision per id and keeps it after the entry goes, so stale packets stay
     * rejected; it is capped at 4096 ids and drops the earliest inserted id first.
     */
    private final Map<Long,Long> revisions=new LinkedHashMap<>();

    public boolean accept(VisualPayload packet,ResourceLocation dimension,long receivedTick,int maxVisuals){
        // An unseen id defaults to revision 0, so a packet needs a revision of at least 1.
        if(!packet.dimension().equals(dimension)||packet.revision()<=revisions.getOrDefault(packet.id(),0L))return false;
        revisions.put(packet.id(),packet.revision());
        while(revisions.size()>4096)revisions.remove(revisions.keySet().iterator().next());
        if(packet.removed()||packet.expiry()<=packet.serverTick()||!packet.geometry()){entries.remove(packet.id());return !packet.removed()&&packet.expiry()>packet.serverTick();}
        if(!entries.containsKey(packet.id())&&entries.size()>=maxVisuals){
            // Picks the entry with the highest priority number among those not ranked above the
            // newcomer, keeping the earliest inserted on ties; if none qualifies, the packet is
            // not stored.
            Long disposable=entries.entrySet().stream().filter(e->e.getValue().packet().style().priority()>=packet.style().priority()).max(Comparator.comparingInt(e->e.getValue().packet().style().priority())).map(Map.Entry::getKey).orElse(null);
            if(disposable==null)return true;entries.remove(disposable);
        }
        // Example: serverTick 1000, expiry 1060 and receipt at client tick 500 give ends 560;
        // Long.MAX_VALUE stays permanent.
        long lifetime=packet.expiry()==Long.MAX_VALUE?Long.MAX_VALUE:Math.max(0L,packet.expiry()-packet.serverTick());
        entries.put(packet.id(),new Entry(packet,receivedTick,lifetime==Long.MAX_VALUE?Long.MAX_VALUE:receivedTick+lifetime));
        return true;
    }
    public void tick(long now){entries.values().removeIf(entry->entry.ends()<=now);}
    public void trim(int maxVisuals){while(entries.size()>Math.max(1,maxVisuals))entries.entrySet().stream().max(Comparator.comparingInt(e->e.getValue().packet().style().priority())).map(Map.Entry::getKey).ifPresent(entries::remove);}
    public boolean contains(long id){return entries.containsKey(id);}
    public void forget(UUID entity){entries.values().removeIf(entry->!entry.packet.style().fixed()&&(entry.packet.source().equals(entity)||entry.packet.target().equals(entity)));}
    public Collection<Entry> entries(){return entries.values();}
    public int size(){return entries.size();}public int revisionCount(){return revisions.size();}public void clear(){entries.clear();revisions.clear();}
}

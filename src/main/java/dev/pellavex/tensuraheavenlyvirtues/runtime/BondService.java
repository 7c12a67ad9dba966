/*
 * Tracks two kinds of links between living entities: soul bonds from a caster to each chosen ally,
 * and a divine distribution pool that a caster shares with nearby allies. Each bond is indexed
 * under both endpoints' UUIDs, and each pool is indexed by its owner and by every member. A
 * scheduled pulse every 20 ticks rechecks expiry, liveness, level, alliance, skill and range, and
 * tears down whatever fails. Healing shares, next-attack bonuses and damage paid from pooled
 * magicules are all read from these maps, and every removal path clears visuals, indexes and
 * transient state together.
 */
package dev.pellavex.tensuraheavenlyvirtues.runtime;

import dev.pellavex.tensuraheavenlyvirtues.Config;
import dev.pellavex.tensuraheavenlyvirtues.Virtue;
import dev.pellavex.tensuraheavenlyvirtues.config.Feature;
import dev.pellavex.tensuraheavenlyvirtues.visual.VisualStyle;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;

public final class BondService{
    private final VirtueRuntime runtime;
    /**
     * The same Bond instance sits in both endpoints' sets, so any removal must touch both sets, as
     * unlink does.
     */
    private record Bond(LivingEntity caster,LivingEntity ally,long expiry){}
    private static final class Divine{final LivingEntity caster;final long expiry;
        /**
         * remaining holds the magicules each member may still give; capacity caps total payouts
         * and shrinks with each payment and detach.
         */
        final Map<LivingEntity,Double>remaining=new HashMap<>();double capacity;Divine(LivingEntity c,long e){caster=c;expiry=e;}}
    private final Map<UUID,Set<Bond>>adjacent=new HashMap<>();
    private final Map<UUID,Divine>owned=new HashMap<>();
    /**
     * Lists the pools an entity belongs to, including the caster's own pool.
     */
    private final Map<UUID,Set<Divine>>participants=new HashMap<>();
    public BondService(VirtueRuntime runtime){this.runtime=runtime;}
    private Set<Bond>links(LivingEntity e){return adjacent.getOrDefault(e.getUUID(),Set.of());}
    /**
     * True while any entry exists, even an expired one, until a pulse, revalidate or removal drops
     * it.
     */
    public boolean related(LivingEntity entity){return adjacent.containsKey(entity.getUUID())||participants.containsKey(entity.getUUID());}
    public boolean linked(LivingEntity entity){return links(entity).stream().anyMatch(this::valid);}
    /**
     * Compares squared distance with squared breakRange, so a breakRange of 16 allows
     * distanceToSqr up to 256.
     */
    private boolean valid(Bond b){return runtime.now()<b.expiry&&b.caster.isAlive()&&b.ally.isAlive()&&b.caster.level()==b.ally.level()&&Targets.ally(b.caster,b.ally)&&SkillAccess.active(b.caster,Feature.SOUL_BOND)&&b.caster.distanceToSqr(b.ally)<=Math.pow(SkillAccess.value(b.caster,Feature.SOUL_BOND,"breakRange"),2);}
    public List<LivingEntity>ownedAllies(LivingEntity caster){List<LivingEntity>r=new ArrayList<>();for(Bond b:links(caster))if(b.caster==caster&&valid(b))r.add(b.ally);return r;}
    /**
     * The per-ally cap counts all stored bonds, valid or not. The final check truncates
     * maximumAllies, so 2.9 allows at most 2 valid owned allies.
     */
    public boolean canLink(LivingEntity caster,LivingEntity ally){if(caster==ally||!Targets.ally(caster,ally)||links(ally).size()>=Config.AREA_TARGET_LIMIT.get())return false;for(Bond b:links(caster))if(b.caster==caster&&b.ally==ally&&valid(b))return false;return ownedAllies(caster).size()<(int)SkillAccess.value(caster,Feature.SOUL_BOND,"maximumAllies");}
    public void link(LivingEntity caster,LivingEntity ally){Bond b=new Bond(caster,ally,runtime.now()+Config.ticks(SkillAccess.value(caster,Feature.SOUL_BOND,"durationSeconds")));
        runtime.visuals.start(caster,ally,Feature.SOUL_BOND,VisualStyle.TETHER,caster.getBoundingBox().getCenter(),.15,1,b.expiry,true);
        adjacent.computeIfAbsent(caster.getUUID(),k->new HashSet<>()).add(b);adjacent.computeIfAbsent(ally.getUUID(),k->new HashSet<>()).add(b);
        // state() creates VirtueState for both entities up front, so attack and unlink can find it
        // later.
        runtime.state(caster);runtime.state(ally);runtime.updateModifiers(caster);runtime.updateModifiers(ally);runtime.schedule(caster,"bonds",runtime.now()+20,()->pulse(caster));}
    /**
     * The pending attack bonus is cleared only once an endpoint has no valid bond left. Empty sets
     * are removed so related() turns false.
     */
    private void unlink(Bond b){runtime.visuals.stop(b.caster,b.ally,Feature.SOUL_BOND,VisualStyle.TETHER);for(LivingEntity e:List.of(b.caster,b.ally)){Set<Bond>s=adjacent.get(e.getUUID());if(s!=null){s.remove(b);if(s.isEmpty())adjacent.remove(e.getUUID());}if(!linked(e)&&runtime.find(e)!=null){runtime.find(e).nextBondAttack=0;runtime.find(e).timers.remove("bond-attack");}runtime.updateModifiers(e);runtime.releaseTransientState(e);} }
    /**
     * Iterates a copy because unlink mutates the set. The pulse stops rescheduling once the caster
     * owns no valid ally.
     */
    private void pulse(LivingEntity caster){for(Bond b:Set.copyOf(links(caster)))if(!valid(b))unlink(b);if(!ownedAllies(caster).isEmpty())runtime.schedule(caster,"bonds",runtime.now()+20,()->pulse(caster));}
    /**
     * Returns the highest bonus among valid bonds, each read from that bond's caster, or 0 with
     * none.
     */
    public double regen(LivingEntity entity){double max=0;for(Bond b:links(entity))if(valid(b))max=Math.max(max,SkillAccess.value(b.caster,Feature.SOUL_BOND,"regenerationBonusPercent"));return max;}
    /**
     * The strongest pending bonus wins, and its timer runs to the bond's expiry (the later one
     * between equal bonuses). A pending bonus whose timer ran out no longer competes.
     */
    public void attack(LivingEntity attacker){for(Bond b:links(attacker))if(valid(b)&&Config.part(Feature.SOUL_BOND,"attackBond")){LivingEntity t=b.caster==attacker?b.ally:b.caster;VirtueState s=runtime.state(t);double bonus=SkillAccess.value(b.caster,Feature.SOUL_BOND,"nextAttackBonusPercent");long until=s.timers.getOrDefault("bond-attack",0L);double pending=runtime.now()<until?s.nextBondAttack:0;
        // With 20 pending until tick 500, a new 20 expiring at 600 replaces it. A 15 is ignored
        // unless the 20 has lapsed.
        if(bonus>pending||bonus==pending&&b.expiry>until){s.nextBondAttack=bonus;s.timers.put("bond-attack",b.expiry);}}}
    private record Share(LivingEntity recipient,double hpRate,double shpRate){}
    /**
     * Each rate is merged separately by maximum, so one recipient may get its hp rate and its
     * spiritual rate from different sources. Rates are never summed.
     */
    private static void add(Map<UUID,Share>m,LivingEntity recipient,double hp,double shp){Share old=m.get(recipient.getUUID());m.put(recipient.getUUID(),new Share(recipient,Math.max(hp,old==null?0:old.hpRate),Math.max(shp,old==null?0:old.shpRate)));}
    public void shareHealing(LivingEntity target,LivingEntity healer,double hp,double shp){if(healer!=null){runtime.helped(healer,target);runtime.healedAlly(healer,target);} Map<UUID,Share>recipients=new HashMap<>();
        // The spiritual rate is the outgoing rate times the spiritual percent, for example 0.3 ×
        // 0.5 = 0.15.
        if(SkillAccess.active(target,Feature.EMPATHIC_RESONANCE)){double rate=SkillAccess.percent(target,Feature.EMPATHIC_RESONANCE,"outgoingHealingSharePercent"),s=rate*SkillAccess.percent(target,Feature.EMPATHIC_RESONANCE,"spiritualHealingSharePercent");for(LivingEntity e:Targets.near(target,target.position(),SkillAccess.value(target,Feature.EMPATHIC_RESONANCE,"radius"),x->x!=target&&Targets.ally(target,x)))add(recipients,e,rate,s);} 
        // Resonance holders within 64 blocks pull healing only if the target is inside their own
        // radius, and they use their incoming rate.
        if(runtime.hasResonance(target))for(LivingEntity e:Targets.near(target,target.position(),64,x->x!=target&&Targets.ally(target,x)&&SkillAccess.active(x,Feature.EMPATHIC_RESONANCE))){if(target.distanceToSqr(e)>Math.pow(SkillAccess.value(e,Feature.EMPATHIC_RESONANCE,"radius"),2))continue;double rate=SkillAccess.percent(e,Feature.EMPATHIC_RESONANCE,"incomingHealingSharePercent");add(recipients,e,rate,rate*SkillAccess.percent(e,Feature.EMPATHIC_RESONANCE,"spiritualHealingSharePercent"));}
        // The spiritual share equals the health rate only when spiritualHealingShare is enabled;
        // otherwise it is 0.
        for(Bond b:links(target))if(valid(b)){double rate=SkillAccess.percent(b.caster,Feature.SOUL_BOND,"healingSharePercent");add(recipients,b.caster==target?b.ally:b.caster,rate,Config.part(Feature.SOUL_BOND,"spiritualHealingShare")?rate:0);}
        // At most AREA_TARGET_LIMIT recipients heal, in HashMap order. Credit, visuals and mastery
        // follow only when combined health actually rose.
        int max=Config.AREA_TARGET_LIMIT.get(),count=0;for(Share share:recipients.values()){if(count++>=max)break;double before=share.recipient.getHealth()+HealingService.spiritualHealth(share.recipient);HealingService.heal(share.recipient,hp*share.hpRate,shp*share.shpRate,healer,true);if(share.recipient.getHealth()+HealingService.spiritualHealth(share.recipient)>before){if(healer!=null){runtime.helped(healer,share.recipient);runtime.healedAlly(healer,share.recipient);} if(SkillAccess.active(target,Feature.EMPATHIC_RESONANCE))runtime.visuals.pulse(target,share.recipient,Feature.EMPATHIC_RESONANCE,VisualStyle.TETHER,target.getBoundingBox().getCenter(),share.recipient.getBoundingBox().getCenter(),.1,false);runtime.combatMastery(target,Feature.EMPATHIC_RESONANCE);runtime.combatMastery(share.recipient,Feature.EMPATHIC_RESONANCE);} }}
    /**
     * Any pool the caster already owns is torn down first, so a caster holds at most one pool.
     */
    public void divine(LivingEntity caster){removeDivine(caster);Divine d=new Divine(caster,runtime.now()+Config.ticks(SkillAccess.value(caster,Feature.DIVINE_DISTRIBUTION,"durationSeconds")));
        List<LivingEntity>allies=Targets.near(caster,caster.position(),SkillAccess.value(caster,Feature.DIVINE_DISTRIBUTION,"range"),e->e!=caster&&Targets.ally(caster,e)&&Targets.visible(caster,e)),list=new ArrayList<>();
        // The caster always comes first, followed by up to maximumAllies of the found allies in
        // returned order.
        int max=(int)SkillAccess.value(caster,Feature.DIVINE_DISTRIBUTION,"maximumAllies");list.add(caster);list.addAll(allies.subList(0,Math.min(max,allies.size())));
        // A member already in AREA_TARGET_LIMIT pools is skipped completely and adds neither quota
        // nor capacity.
        for(LivingEntity e:list){if(participants.getOrDefault(e.getUUID(),Set.of()).size()>=Config.AREA_TARGET_LIMIT.get())continue;double quota=EnergyService.maximum(e,true)*SkillAccess.percent(caster,Feature.DIVINE_DISTRIBUTION,"contributionQuotaPercent");d.remaining.put(e,quota);d.capacity+=EnergyService.maximum(e,true)*SkillAccess.percent(caster,Feature.DIVINE_DISTRIBUTION,"poolCapacityPercent");participants.computeIfAbsent(e.getUUID(),k->new HashSet<>()).add(d);runtime.state(e);runtime.visuals.start(caster,e,Feature.DIVINE_DISTRIBUTION,VisualStyle.TETHER,caster.getBoundingBox().getCenter(),.15,1,d.expiry,false);}owned.put(caster.getUUID(),d);runtime.schedule(caster,"divine",runtime.now()+20,()->pulseDivine(d));}
    private boolean valid(Divine d,LivingEntity e){return runtime.now()<d.expiry&&d.caster.isAlive()&&e.isAlive()&&e.level()==d.caster.level()&&Targets.ally(d.caster,e)&&SkillAccess.active(d.caster,Feature.DIVINE_DISTRIBUTION)&&e.distanceToSqr(d.caster)<=Math.pow(SkillAccess.value(d.caster,Feature.DIVINE_DISTRIBUTION,"breakRange"),2);}
    /**
     * When the caster fails its check, the whole pool ends. The next pulse is clamped to expiry so
     * the pool ends on time.
     */
    private void pulseDivine(Divine d){if(!valid(d,d.caster)){removeDivine(d.caster);return;}for(LivingEntity e:List.copyOf(d.remaining.keySet()))if(!valid(d,e))detach(d,e);runtime.schedule(d.caster,"divine",Math.min(d.expiry,runtime.now()+20),()->pulseDivine(d));}
    /**
     * Quotas of 100 and 50 with current magicules of 80 and 200 give 130, which a capacity of 120
     * cuts to 120.
     */
    private double available(Divine d){double sum=0;for(var e:d.remaining.entrySet())if(valid(d,e.getKey()))sum+=Math.min(e.getValue(),EnergyService.current(e.getKey(),true));return Math.min(d.capacity,sum);} 
    // drains the amount from the members' magicules, each up to its remaining quota
    private void pay(Divine d,double amount){for(var e:d.remaining.entrySet())if(!valid(d,e.getKey())||amount<=1e-9)continue;else{double pay=Math.min(amount,Math.min(e.getValue(),EnergyService.current(e.getKey(),true)));IExistence storage=TensuraStorages.getExistenceFrom(e.getKey());storage.setMagicule(Math.max(0,storage.getMagicule()-pay));storage.markDirty();e.setValue(e.getValue()-pay);d.capacity-=pay;amount-=pay;}}
    public double protect(LivingEntity victim,double damage,double health){return protect(victim,damage,health,Double.POSITIVE_INFINITY);}
    /**
     * Only the single pool that absorbs the most damage is charged.
     */
    public double protect(LivingEntity victim,double damage,double health,double regularLimit){Divine best=null;double absorbed=0;boolean death=false;VirtueSavedData data=VirtueSavedData.get(runtime.server());
        // limit is available magicules divided by mpPerDamage. For example, damage 30, health 10
        // and share 6 is lethal. A rescue raises share to 21, past regularLimit, leaving 1 health.
        for(Divine d:participants.getOrDefault(victim.getUUID(),Set.of())){if(!valid(d,victim))continue;double ratio=SkillAccess.value(d.caster,Feature.DIVINE_DISTRIBUTION,"mpPerDamage");if(ratio<=0)continue;double limit=available(d)/ratio;double share=Math.min(Math.max(0,regularLimit),Math.min(damage*SkillAccess.percent(d.caster,Feature.DIVINE_DISTRIBUTION,"damageSharePercent"),limit));boolean lethal=damage-share>=health&&health>0;boolean rescue=lethal&&Config.part(Feature.DIVINE_DISTRIBUTION,"deathProtection")&&data.deadline(victim.getUUID(),"divine")<=runtime.now()&&limit>=Math.max(0,damage-health+1);if(rescue)share=Math.max(share,damage-health+1);if(share>absorbed){absorbed=share;best=d;death=rescue;}}
        // The cost is absorbed × mpPerDamage in magicules. A death-protection cooldown is stored
        // only when the winning pool performed a rescue.
        if(best!=null&&absorbed>0){pay(best,absorbed*SkillAccess.value(best.caster,Feature.DIVINE_DISTRIBUTION,"mpPerDamage"));if(death)data.deadline(victim.getUUID(),"divine",runtime.now()+Config.ticks(SkillAccess.value(best.caster,Feature.DIVINE_DISTRIBUTION,"deathProtectionCooldownSeconds")));}
        // Returns the damage left after absorption, never below 0.
        return Math.max(0,damage-absorbed);}
    /**
     * Drops the member's unused quota from capacity, floored at 0.
     */
    private void detach(Divine d,LivingEntity entity){runtime.visuals.stop(d.caster,entity,Feature.DIVINE_DISTRIBUTION,VisualStyle.TETHER);Double removed=d.remaining.remove(entity);if(removed!=null)d.capacity=Math.max(0,d.capacity-removed);Set<Divine>s=participants.get(entity.getUUID());if(s!=null){s.remove(d);if(s.isEmpty())participants.remove(entity.getUUID());}runtime.releaseTransientState(entity);}
    /**
     * Cancels the pool's pending pulse even when no pool existed.
     */
    private void removeDivine(LivingEntity caster){Divine d=owned.remove(caster.getUUID());if(d!=null)for(LivingEntity e:List.copyOf(d.remaining.keySet()))detach(d,e);runtime.cancel(caster,"divine");}
    /**
     * For KINDNESS, removes only the bonds this entity created, leaving bonds where it is the
     * ally. For CHARITY, removes its own pool.
     */
    public void removeOwned(LivingEntity caster,Virtue virtue){if(virtue==Virtue.KINDNESS)for(Bond b:Set.copyOf(links(caster)))if(b.caster==caster)unlink(b);if(virtue==Virtue.CHARITY)removeDivine(caster);} 
    /**
     * Removes every bond at either end, the entity's own pool, and its membership in other
     * casters' pools.
     */
    public void remove(LivingEntity entity){for(Bond b:Set.copyOf(links(entity)))unlink(b);removeDivine(entity);for(Divine d:Set.copyOf(participants.getOrDefault(entity.getUUID(),Set.of())))detach(d,entity);} 
    /**
     * Rechecks only the entries that touch this entity and drops the ones that fail.
     */
    public void revalidate(LivingEntity entity){for(Bond b:Set.copyOf(links(entity)))if(!valid(b))unlink(b);for(Divine d:Set.copyOf(participants.getOrDefault(entity.getUUID(),Set.of())))if(!valid(d,entity))detach(d,entity);} }

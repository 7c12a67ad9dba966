/*
 * Builds, once at class initialization, a read-only catalog of tunable mechanic parameters for
 * every Feature constant. Each row carries a default value, a mastered value, an allowed min/max,
 * purpose text and an optional grouping tag. The static block first gives each feature an empty
 * list, then calls small helpers that each fix a range and shared purpose wording before handing
 * off to value, which appends one row. Once all rows are added, each list is frozen in insertion
 * order and a per-feature key index is built from it. Callers only read, through parameters for
 * the ordered list or parameter for one key.
 */
package dev.pellavex.tensuraheavenlyvirtues.config;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Immutable table of default and fully-mastered mechanic parameters. */
public final class MechanicDefaults {
    /**
     * One configurable setting. normal and mastered are the two defaults; min and max are bounds
     * recorded alongside them and are not applied to normal or mastered here. part is a grouping
     * tag and is null for rows created through range, seconds, count and active.
     */
    public record Parameter(String key,double normal,double mastered,double min,double max,String purpose,String part) {}

    /**
     * Per-feature rows in the order they were added. Entries are mutable lists only while the
     * static block runs; afterwards each one is an unmodifiable copy.
     */
    private static final Map<Feature,List<Parameter>> VALUES = new EnumMap<>(Feature.class);
    /**
     * Key lookup built from VALUES after the lists are frozen, so both maps describe the same
     * rows.
     */
    private static final Map<Feature,Map<String,Parameter>> BY_KEY = new EnumMap<>(Feature.class);

    static {
        // Every feature needs a list before any helper runs, because value calls
        // VALUES.get(feature).add and would throw a NullPointerException on a missing entry. It
        // also means a feature with no rows still ends with an empty list and an empty index
        // rather than null.
        for (Feature feature:Feature.values()) VALUES.put(feature,new ArrayList<>());

        // The two numbers after the key are the normal and mastered defaults, here 20 and 35.
        // percent supplies the 0–100 bounds.
        percent(Feature.EQUAL_STANDING,"damageReductionPercent",20,35,"Reduce incoming damage from a higher-EP attacker.","protection");
        // The mastered default is 0, so at mastery this row contributes nothing; the normal value
        // is 10.
        percent(Feature.EQUAL_STANDING,"weakTargetPenaltyPercent",10,0,"Reduce outgoing damage against lower-EP targets before mastery.","weakTargetPenalty");
        value(Feature.UNSHAKEN_IDENTITY,"copyResistancePercent",50,85,0,100,"Reject hostile copying of any otherwise-copyable ability.","copyProtection");

        // Expands to five rows: mpCost 5000 and apCost 0 (same for normal and mastered), range
        // 20/20, durationSeconds 12 normal and 18 mastered, cooldownSeconds 20/20. These rows
        // precede the feature's own rows in its list.
        active(Feature.EGO_SUPPRESSION,5000,0,20,20,12,18,20,20);
        percent(Feature.EGO_SUPPRESSION,"damageReductionPercent",25,50,"Reduce target Physical and Magic damage output.","attackSuppression");
        percent(Feature.EGO_SUPPRESSION,"buffSuppressionPercent",25,25,"Suppress temporary attack buff contributions, including Strength and Rampage.","buffSuppression");
        percent(Feature.EGO_SUPPRESSION,"buffDurationReductionPercent",0,25,"Shorten one removable beneficial buff once per cast.","buffDuration");

        active(Feature.EQUILIBRIUM_FIELD,15000,0,12,20,12,20,60,60);
        percent(Feature.EQUILIBRIUM_FIELD,"buffSuppressionPercent",50,50,"Suppress temporary enemy attack/movement/attack-speed bonuses.","buffSuppression");
        percent(Feature.EQUILIBRIUM_FIELD,"damageReductionPercent",15,15,"Protect the caster while inside their stationary field.","protection");
        // With the mastered values, 5 per buff reaches the 50 cap on the next row at ten buffs (5
        // × 10 = 50).
        bonus(Feature.EQUILIBRIUM_FIELD,"damageBonusPerBuffPercent",0,5,"Caster damage bonus per currently suppressed buff.","damageBonus");
        bonus(Feature.EQUILIBRIUM_FIELD,"damageBonusCapPercent",0,50,"Maximum field damage bonus.","damageBonus");
        active(Feature.FINAL_EQUALITY,25000,0,15,15,8,8,45,45);
        damage(Feature.FINAL_EQUALITY,"spiritualDamage",700,700);
        // Uses value directly because a ratio is not a percentage; its bounds are 0–1000 rather
        // than percent's 0–100.
        value(Feature.FINAL_EQUALITY,"epRatio",2,2,0,1000,"Enemy/caster EP ratio required for bonus damage.","epBonus");
        bonus(Feature.FINAL_EQUALITY,"damageBonusPercent",50,50,"Bonus against enemies meeting epRatio.","epBonus");
        percent(Feature.FINAL_EQUALITY,"buffSuppressionPercent",100,100,"Suppress eligible temporary attack bonuses when their total exceeds the caster's.","buffSuppression");
        // Costs, range and cooldown are all zero; only durationSeconds is non-zero, at 20.
        active(Feature.MERCY,0,0,0,0,20,20,0,0);
        // Lower bound is 1 instead of 0, so the recorded range excludes a zero ratio.
        value(Feature.MERCY,"epRatio",5,5,1,1000,"Minimum caster/target EP ratio. Bosses always remain excluded.","mercy");
        percent(Feature.MERCY,"attackWeaknessPercent",25,25,"Player attack weakness after a prevented lethal hit; no movement restriction.","pacification");

        regen(Feature.BENEVOLENT_SOUL,"regenerationBonusPercent",15,30);
        // Keyed "radius", so it gets range's 0–64 cap but is a different key from the "range" row
        // that active adds.
        range(Feature.BENEVOLENT_SOUL,"radius",20,20);
        regen(Feature.BENEVOLENT_SOUL,"allyRegenerationBonusPercent",10,20);
        percent(Feature.BENEVOLENT_SOUL,"healedAllyProtectionPercent",0,10,"Protect allies actually healed by the caster.","healedAllyProtection");
        seconds(Feature.BENEVOLENT_SOUL,"protectionDurationSeconds",5,5,"Duration of healed-ally protection.");
        range(Feature.SELFLESS_PROTECTION,"range",20,20);
        percent(Feature.SELFLESS_PROTECTION,"damageReductionPercent",15,35,"Non-stacking self protection after helping an ally.","protection");
        seconds(Feature.SELFLESS_PROTECTION,"durationSeconds",10,15,"Self protection duration.");

        // Range 20, zero duration and an 8-second cooldown, with a 3000 MP cost.
        active(Feature.GIFT_OF_ABUNDANCE,3000,0,20,20,0,0,8,8);
        percent(Feature.GIFT_OF_ABUNDANCE,"transferCapPercent",15,15,"Maximum real principal transferred per cast, based on sender maximum resource.","transfer");
        // Read against the purpose text, 1000 real units map to 1000 receiver units at the normal
        // 100 and 1300 at the mastered 130; bounds are 0–500.
        value(Feature.GIFT_OF_ABUNDANCE,"efficiencyPercent",100,130,0,500,"Receiver output per 100 real resource units. Mastered output is entirely temporary.","transfer");
        active(Feature.SANCTUARY_COVENANT,12000,0,15,22,15,15,45,45);
        percent(Feature.SANCTUARY_COVENANT,"damageReductionPercent",25,35,"Protect allies inside this stationary sanctuary.","protection");
        heal(Feature.SANCTUARY_COVENANT,"healthHealingPercent",1,2);
        heal(Feature.SANCTUARY_COVENANT,"spiritualHealingPercent",1,2);
        percent(Feature.SANCTUARY_COVENANT,"drainResistancePercent",0,50,"Reduce hostile resource drain/theft inside the sanctuary.","drainProtection");
        active(Feature.DIVINE_DISTRIBUTION,25000,0,24,24,30,30,90,90);
        // count caps this at 32 and appends its integer-rounding note to the purpose text.
        count(Feature.DIVINE_DISTRIBUTION,"maximumAllies",5,5,32,"Allies linked in addition to the caster.");
        range(Feature.DIVINE_DISTRIBUTION,"breakRange",48,48);
        percent(Feature.DIVINE_DISTRIBUTION,"poolCapacityPercent",5,5,"Total pool capacity as a percentage of the sum of participants' maximum MP; individual quotas are configured separately.","pool");
        percent(Feature.DIVINE_DISTRIBUTION,"contributionQuotaPercent",5,5,"Maximum lifetime real-MP contribution per participant, as a percentage of their own maximum MP.","pool");
        percent(Feature.DIVINE_DISTRIBUTION,"damageSharePercent",20,20,"Damage fraction paid from the shared real-MP pool.","pool");
        // The lower bound of 0.001 keeps this rate above zero, unlike the other value rows, whose
        // minimum is 0.
        value(Feature.DIVINE_DISTRIBUTION,"mpPerDamage",1,1,0.001,1_000_000,"Real MP paid per absorbed damage point.","pool");
        seconds(Feature.DIVINE_DISTRIBUTION,"deathProtectionCooldownSeconds",300,300,"Persistent per-character lethal protection cooldown.");

        percent(Feature.PURE_VESSEL,"negativeDurationReductionPercent",50,85,"Reduce finite ordinary harmful effect duration; permanent skill seals are excluded.","statusProtection");
        percent(Feature.PURE_VESSEL,"drainResistancePercent",30,60,"Reduce hostile MP/AP drain, not ordinary spending.","drainProtection");
        percent(Feature.PURE_VESSEL,"controlResistancePercent",0,85,"Additional ordinary Fear/mind-control duration resistance after mastery.","controlProtection");

        damage(Feature.SACRED_ESSENCE,"holyDamage",25,60);
        damage(Feature.SACRED_ESSENCE,"vulnerableHolyDamage",50,120);
        percent(Feature.SACRED_ESSENCE,"buffProcChancePercent",0,20,"Chance per root physical attack to weaken one beneficial effect.","buffWeakening");
        percent(Feature.SACRED_ESSENCE,"buffDurationReductionPercent",25,25,"Remaining-duration reduction of the chosen positive effect.","buffWeakening");
        seconds(Feature.SACRED_ESSENCE,"procIntervalSeconds",1,1,"Minimum interval between positive-effect weakening procs.");
        active(Feature.PURIFICATION,4000,0,15,15,5,5,8,8);
        range(Feature.PURIFICATION,"radius",0,10);
        percent(Feature.PURIFICATION,"buffDurationReductionPercent",50,50,"Shorten one removable enemy buff.","buffWeakening");
        percent(Feature.PURIFICATION,"damageReductionPercent",0,20,"Protect allies actually cleansed by mastered Purification.","protection");
        active(Feature.SACRED_LANCE,8000,0,30,30,0,0,12,12);
        damage(Feature.SACRED_LANCE,"holyDamage",250,450);
        damage(Feature.SACRED_LANCE,"spiritualDamage",150,300);
        count(Feature.SACRED_LANCE,"maximumTargets",1,3,32,"Distinct targets pierced before the lance ends.");
        // Bounded 0–8 by an explicit value call; the purpose text records that 0 is a valid
        // setting.
        value(Feature.SACRED_LANCE,"projectileSpeed",2.0,2.0,0.0,8.0,"Cosmetic ray expansion speed. Legacy key retained; never changes instant hit timing. Zero draws the complete ray immediately.","projectile");
        active(Feature.IMMACULATE_DOMAIN,30000,0,18,18,20,20,90,90);
        percent(Feature.IMMACULATE_DOMAIN,"negativeDurationReductionPercent",70,70,"Ordinary harmful/control duration reduction for allies.","statusProtection");
        percent(Feature.IMMACULATE_DOMAIN,"drainResistancePercent",70,70,"Hostile resource/life drain resistance for allies.","drainProtection");
        damage(Feature.IMMACULATE_DOMAIN,"initialHolyDamage",350,350);
        damage(Feature.IMMACULATE_DOMAIN,"holyDamagePerSecond",35,35);

        range(Feature.EMPATHIC_RESONANCE,"radius",24,24);
        percent(Feature.EMPATHIC_RESONANCE,"incomingHealingSharePercent",25,40,"Actual ally healing shared with the caster; no recursive healing.","healingShare");
        percent(Feature.EMPATHIC_RESONANCE,"outgoingHealingSharePercent",15,25,"Actual caster healing shared with allies; no recursive healing.","healingShare");
        percent(Feature.EMPATHIC_RESONANCE,"spiritualHealingSharePercent",0,100,"Enable the corresponding HP sharing rates for SHP at mastery (100%).","spiritualHealingShare");
        range(Feature.BENEVOLENT_WILL,"radius",24,24);
        bonus(Feature.BENEVOLENT_WILL,"allyDamageBonusPercent",10,20,"Damage bonus granted to nearby allies.","allyBonus");
        bonus(Feature.BENEVOLENT_WILL,"soloDamageBonusPercent",15,25,"Caster damage bonus when no ally is nearby.","soloBonus");
        percent(Feature.BENEVOLENT_WILL,"soloProtectionPercent",10,10,"Caster damage reduction when alone.","soloProtection");
        active(Feature.SOUL_BOND,5000,0,24,24,60,60,15,15);
        count(Feature.SOUL_BOND,"maximumAllies",1,3,32,"Concurrent ally links owned by this caster.");
        range(Feature.SOUL_BOND,"breakRange",48,48);
        percent(Feature.SOUL_BOND,"healingSharePercent",25,40,"Bidirectional real healing share; uses the higher of bond and resonance rates.","healingShare");
        bonus(Feature.SOUL_BOND,"nextAttackBonusPercent",15,15,"One next root attack bonus triggered by the partner's successful attack.","attackBond");
        regen(Feature.SOUL_BOND,"regenerationBonusPercent",0,15);
        active(Feature.MERCIFUL_ACCORD,6000,0,18,18,8,15,25,25);
        percent(Feature.MERCIFUL_ACCORD,"attackWeaknessPercent",25,25,"Player/boss outgoing damage penalty; ordinary mobs instead stop targeting.","pacification");
        regen(Feature.MERCIFUL_ACCORD,"regenerationBonusPercent",0,15);
        active(Feature.COLLECTIVE_MIRACLE,25000,0,20,20,10,10,80,80);
        damage(Feature.COLLECTIVE_MIRACLE,"magicDamage",500,500);
        damage(Feature.COLLECTIVE_MIRACLE,"magicDamagePerAlly",200,200);
        // A 500 base plus 200 per ally reaches this 1100 ceiling at three allies (500 + 3 × 200 =
        // 1100).
        damage(Feature.COLLECTIVE_MIRACLE,"maximumMagicDamage",1100,1100);
        percent(Feature.COLLECTIVE_MIRACLE,"damageReductionPercent",25,25,"Protect caster and remaining bonded allies after the attack.","protection");

        percent(Feature.PERFECT_EFFICIENCY,"mpDiscountPercent",20,35,"MP discount on Skill/Magic activation costs after native cost calculation.","mpDiscount");
        percent(Feature.PERFECT_EFFICIENCY,"apDiscountPercent",0,25,"AP discount after mastery.","apDiscount");
        percent(Feature.PERFECT_EFFICIENCY,"ultimateDiscountScalePercent",50,50,"Scale this passive's discounts for Ultimate skills.","ultimateScaling");
        regen(Feature.CONTROLLED_METABOLISM,"regenerationBonusPercent",20,40);
        percent(Feature.CONTROLLED_METABOLISM,"drainResistancePercent",35,65,"Reduce hostile drain/predation energy loss.","drainProtection");
        percent(Feature.CONTROLLED_METABOLISM,"reserveCapturePercent",0,10,"Reserve from actual real MP activation spending only; no cashback on reserve/upkeep/gifts/pools.","reserve");
        active(Feature.MEASURED_FLOW,6000,0,0,0,30,30,45,45);
        value(Feature.MEASURED_FLOW,"regenerationMultiplier",2,3,1,20,"Multiply native MP/AP regeneration during the active effect.","regeneration");
        bonus(Feature.MEASURED_FLOW,"damageBonusPercent",15,15,"Outgoing attack bonus while active.","damageBonus");
        count(Feature.MEASURED_FLOW,"attacksPerProc",5,5,100,"Successful root attacks required per mastered bonus hit.");
        damage(Feature.MEASURED_FLOW,"magicDamage",0,200);
        active(Feature.ABSTINENCE_BARRIER,10000,0,0,0,12,12,30,30);
        percent(Feature.ABSTINENCE_BARRIER,"damageReductionPercent",30,50,"Only this barrier's actual blocked contribution creates temporary MP.","protection");
        // At 0.25 per blocked point, 400 blocked damage corresponds to 100 temporary MP.
        value(Feature.ABSTINENCE_BARRIER,"mpPerBlockedDamage",0.25,0.25,0,1_000_000,"Temporary MP per actually blocked hostile damage point.","reserve");
        percent(Feature.ABSTINENCE_BARRIER,"predationResistancePercent",0,50,"Additional hostile predation/consumption protection.","predationProtection");
        // Only the 20-second cooldown is non-zero; costs, range and duration are all 0.
        active(Feature.ABSOLUTE_EQUILIBRIUM,0,0,0,0,0,0,20,20);
        // Uses the same 0–1,000,000,000 bounds as the cost rows that active creates.
        value(Feature.ABSOLUTE_EQUILIBRIUM,"mpUpkeepPerSecond",1000,1000,0,1_000_000_000,"Periodic MP upkeep; no activation discount or cashback.","upkeep");
        regen(Feature.ABSOLUTE_EQUILIBRIUM,"regenerationBonusPercent",75,75);
        percent(Feature.ABSOLUTE_EQUILIBRIUM,"mpDiscountPercent",25,25,"Additional activation MP discount, subject to discountCapPercent.","mpDiscount");
        percent(Feature.ABSOLUTE_EQUILIBRIUM,"discountCapPercent",50,50,"Maximum total MP discount supplied by Temperance while equilibrium is active.","mpDiscount");
        heal(Feature.ABSOLUTE_EQUILIBRIUM,"healthHealingPercent",1,1);
        heal(Feature.ABSOLUTE_EQUILIBRIUM,"spiritualHealingPercent",1,1);
        percent(Feature.ABSOLUTE_EQUILIBRIUM,"drainResistancePercent",80,80,"Hostile drain protection while balance is intact.","drainProtection");
        percent(Feature.ABSOLUTE_EQUILIBRIUM,"disruptionThresholdPercent",20,20,"Offensive real cost fraction of maximum MP that disrupts balance.","disruption");
        seconds(Feature.ABSOLUTE_EQUILIBRIUM,"disruptionDurationSeconds",5,5,"Bonus suspension after a qualifying offensive expenditure; upkeep continues.");

        // With 4 percent per stack, 5 normal stacks give 20 percent and 10 mastered stacks give
        // 40, which equals reductionCapPercent below.
        count(Feature.UNBREAKABLE_RESOLVE,"maximumStacks",5,10,64,"Maximum Resolve stacks.");
        percent(Feature.UNBREAKABLE_RESOLVE,"reductionPerStackPercent",4,4,"Damage reduction per Resolve stack.","protection");
        percent(Feature.UNBREAKABLE_RESOLVE,"reductionCapPercent",40,40,"Resolve damage-reduction cap.","protection");
        bonus(Feature.UNBREAKABLE_RESOLVE,"damagePerStackPercent",3,4,"Attack bonus per Resolve stack.","damageBonus");
        // 0.5 seconds is 10 game ticks at the 20 ticks per second that seconds notes in the
        // purpose text.
        seconds(Feature.UNBREAKABLE_RESOLVE,"gainIntervalSeconds",0.5,0.5,"Minimum interval between meaningful hostile hits that grant Resolve.");
        seconds(Feature.UNBREAKABLE_RESOLVE,"decayDelaySeconds",10,20,"Time without hostile damage before stacks begin decaying.");
        seconds(Feature.UNBREAKABLE_RESOLVE,"decayIntervalSeconds",2,4,"Seconds between individual stack losses.");
        percent(Feature.CALM_MIND,"harmResistancePercent",50,50,"Reduce ordinary Fear/Insanity/Rampage damage and control contributions.","controlProtection");
        percent(Feature.CALM_MIND,"attackSlowResistancePercent",30,30,"Compensate temporary negative attack-speed contributions.","attackSlowProtection");
        percent(Feature.CALM_MIND,"durationReductionPercent",0,80,"Reduce finite ordinary control duration after mastery.","controlProtection");

        active(Feature.STILLNESS,5000,0,0,0,6,8,20,20);
        percent(Feature.STILLNESS,"damageReductionPercent",40,60,"Record only this effect's prevented hostile damage for Retribution.","protection");
        seconds(Feature.STILLNESS,"reserveDurationSeconds",20,20,"Counter damage reserve lifetime.");
        damage(Feature.STILLNESS,"maximumReserve",600,1000);
        // Zero duration and a 15-second cooldown. The damage rows after this one give a floor of
        // 200 and a ceiling of 600 normal or 1000 mastered.
        active(Feature.RETRIBUTION,8000,0,15,15,0,0,15,15);
        damage(Feature.RETRIBUTION,"minimumDamage",200,200);
        damage(Feature.RETRIBUTION,"maximumDamage",600,1000);
        // A mastered share of 35 leaves 65 for physical damage, per its purpose text; the normal 0
        // gives the whole amount to physical.
        percent(Feature.RETRIBUTION,"spiritualSharePercent",0,35,"Spiritual share of total damage; physical receives the remainder.","spiritualDamage");
        active(Feature.END_OF_FURY,25000,0,15,15,10,10,60,60);
        // Normal and mastered are both 10, inside count's 0–64 bounds.
        count(Feature.END_OF_FURY,"requiredResolve",10,10,64,"Resolve required; all owned Resolve is consumed on successful cast.");
        damage(Feature.END_OF_FURY,"spiritualDamage",750,750);
        damage(Feature.END_OF_FURY,"physicalDamage",350,350);
        percent(Feature.END_OF_FURY,"damageReductionPercent",30,30,"Caster protection after the burst.","protection");
        heal(Feature.END_OF_FURY,"healthHealingPercent",2,2);
        heal(Feature.END_OF_FURY,"spiritualHealingPercent",2,2);
        bonus(Feature.END_OF_FURY,"rampageDamageBonusPercent",25,25,"Extra damage against targets currently affected by Rampage.","rampageBonus");

        // At 2 percent damage per stack, the 10 normal and 15 mastered maximum stacks give 20 and
        // 30 percent.
        count(Feature.RELENTLESS_EFFORT,"maximumStacks",10,15,64,"Maximum Momentum stacks.");
        bonus(Feature.RELENTLESS_EFFORT,"movementPerStackPercent",2,2,"Movement speed per Momentum stack.","movementBonus");
        bonus(Feature.RELENTLESS_EFFORT,"attackSpeedPerStackPercent",2,3,"Attack speed per Momentum stack.","attackSpeedBonus");
        bonus(Feature.RELENTLESS_EFFORT,"damagePerStackPercent",2,2,"Damage bonus per Momentum stack.","damageBonus");
        seconds(Feature.RELENTLESS_EFFORT,"gainIntervalSeconds",0.5,0.5,"Minimum interval between Momentum gains per owner.");
        seconds(Feature.RELENTLESS_EFFORT,"sameTargetIntervalSeconds",1,1,"Minimum interval between Momentum gains against the same target.");
        seconds(Feature.RELENTLESS_EFFORT,"decayDelaySeconds",5,5,"Movement inactivity before Momentum decays.");
        seconds(Feature.RELENTLESS_EFFORT,"decayIntervalSeconds",1,1,"Seconds between individual Momentum losses.");
        // 0.02 blocks per tick is 0.4 blocks per second at 20 ticks per second; bounds are 0–2 per
        // tick.
        value(Feature.RELENTLESS_EFFORT,"movementThreshold",0.02,0.02,0,2,"Minimum horizontal blocks per tick for voluntary movement.","movement");
        regen(Feature.TIRELESS_BODY,"regenerationBonusPercent",15,30);
        percent(Feature.TIRELESS_BODY,"durationReductionPercent",40,75,"Reduce finite Drowsiness, Slowness and Weakness duration.","statusProtection");
        percent(Feature.TIRELESS_BODY,"uniqueCooldownReductionPercent",0,10,"Reduce newly assigned other Unique cooldowns once; never Diligence itself.","cooldownReduction");
        // Costs 300 AP, and its cooldown drops from 10 to 5 seconds at mastery. Among the active
        // calls, it is the only one whose normal and mastered cooldowns differ. Range grows from
        // 14 to 22, while duration stays 0.
        active(Feature.UNRELENTING_STRIDE,2000,300,14,22,0,0,10,5);
        damage(Feature.UNRELENTING_STRIDE,"physicalDamage",200,350);
        damage(Feature.UNRELENTING_STRIDE,"spiritualDamage",0,100);
        count(Feature.UNRELENTING_STRIDE,"spiritualMomentumThreshold",10,10,64,"Momentum required for the mastered Spiritual hit.");
        // 0.3 seconds is 6 game ticks.
        seconds(Feature.UNRELENTING_STRIDE,"dashDurationSeconds",0.3,0.3,"Dash duration; swept collision checked at each scheduled step.");
        active(Feature.PERFECT_EXECUTION,10000,0,0,0,12,18,40,40);
        bonus(Feature.PERFECT_EXECUTION,"attackSpeedBonusPercent",40,40,"Attack speed bonus while active.","attackSpeedBonus");
        percent(Feature.PERFECT_EXECUTION,"castingSlowResistancePercent",50,50,"Compensate native ability casting movement penalties.","castingSlowProtection");
        bonus(Feature.PERFECT_EXECUTION,"damageBonusPercent",25,40,"Outgoing attack bonus while active.","damageBonus");
        percent(Feature.PERFECT_EXECUTION,"momentumDecaySuppressionPercent",0,100,"At 100%, mastered execution freezes Momentum decay.","momentumProtection");
        // Six strikes spread evenly over the 3-second duration set here fall every 0.5 seconds.
        // The AP cost is 1000.
        active(Feature.THOUSANDFOLD_ENDEAVOR,25000,1000,20,20,3,3,45,45);
        count(Feature.THOUSANDFOLD_ENDEAVOR,"strikeCount",6,6,32,"Magic strikes evenly distributed over durationSeconds.");
        damage(Feature.THOUSANDFOLD_ENDEAVOR,"magicDamage",150,150);
        damage(Feature.THOUSANDFOLD_ENDEAVOR,"minimumSpiritualDamage",100,100);
        damage(Feature.THOUSANDFOLD_ENDEAVOR,"maximumSpiritualDamage",450,450);

        percent(Feature.UNBROKEN_SPIRIT,"harmResistancePercent",60,60,"Reduce ordinary Fear/Insanity/Drowsiness harmful contributions.","controlProtection");
        percent(Feature.UNBROKEN_SPIRIT,"durationReductionPercent",60,90,"Finite ordinary Fear/Insanity/Drowsiness duration reduction.","controlProtection");
        percent(Feature.UNBROKEN_SPIRIT,"healthThresholdPercent",30,30,"Trigger when HP or positive-maximum SHP is below this fraction.","lowHealthProtection");
        percent(Feature.UNBROKEN_SPIRIT,"damageReductionPercent",25,40,"Damage reduction after crossing the low health threshold.","lowHealthProtection");
        seconds(Feature.UNBROKEN_SPIRIT,"durationSeconds",10,10,"Low-health protection duration.");
        seconds(Feature.UNBROKEN_SPIRIT,"cooldownSeconds",60,60,"Low-health protection cooldown; also requires recovery above the threshold.");
        heal(Feature.RADIANT_EXISTENCE,"healthHealingPercent",0.5,1.5);
        heal(Feature.RADIANT_EXISTENCE,"spiritualHealingPercent",0.5,1.5);
        regen(Feature.RADIANT_EXISTENCE,"regenerationBonusPercent",15,30);
        // Radius grows from 16 to 24 at mastery; both are within range's 64 cap.
        range(Feature.RADIANT_EXISTENCE,"radius",16,24);
        percent(Feature.RADIANT_EXISTENCE,"allyScalePercent",0,50,"Nearby ally healing and MP regeneration share after mastery.","allyAura");
        active(Feature.DAWNS_EMBRACE,8000,0,16,24,15,15,30,30);
        heal(Feature.DAWNS_EMBRACE,"healthHealingPercent",20,35);
        heal(Feature.DAWNS_EMBRACE,"spiritualHealingPercent",10,25);
        bonus(Feature.DAWNS_EMBRACE,"damageBonusPercent",20,20,"Damage bonus for caster and allies after the embrace.","damageBonus");
        count(Feature.DAWNS_EMBRACE,"controlLevelsRemoved",1,1,32,"Fear/Insanity amplifier levels removed before mastery.");
        active(Feature.LIGHT_OF_CELEBRATION,12000,0,20,20,10,10,20,20);
        damage(Feature.LIGHT_OF_CELEBRATION,"holyDamage",400,700);
        bonus(Feature.LIGHT_OF_CELEBRATION,"movementBonusPercent",15,15,"Ally movement bonus after the wave.","movementBonus");
        bonus(Feature.LIGHT_OF_CELEBRATION,"damageBonusPercent",15,25,"Ally attack bonus after the wave.","damageBonus");
        // 600 seconds is ten minutes, well inside the 86,400-second ceiling that seconds applies.
        seconds(Feature.MIRACLE_OF_EXISTENCE,"cooldownSeconds",600,600,"Persistent character cooldown; logout, death, revoke and re-grant cannot reset it.");
        seconds(Feature.MIRACLE_OF_EXISTENCE,"durationSeconds",5,5,"Post-rescue protection duration.");
        percent(Feature.MIRACLE_OF_EXISTENCE,"restoredHealthPercent",30,30,"Restore HP and SHP to this fraction of maximum after a valid rescue.","revival");
        percent(Feature.MIRACLE_OF_EXISTENCE,"damageReductionPercent",70,70,"Post-rescue damage reduction.","protection");
        range(Feature.MIRACLE_OF_EXISTENCE,"radius",20,20);
        heal(Feature.MIRACLE_OF_EXISTENCE,"allyHealthHealingPercent",20,20);
        heal(Feature.MIRACLE_OF_EXISTENCE,"allySpiritualHealingPercent",20,20);

        // Level rows use value with 0–10 bounds; normal 1 and mastered 2 here.
        value(Feature.CONCEALED_EXISTENCE,"concealmentLevel",1,2,0,10,"Native Presence Concealment level contributed by this passive.","concealment");
        percent(Feature.CONCEALED_EXISTENCE,"detectionRangeReductionPercent",50,50,"Ordinary mobs' acquisition distance reduction; native superior detection wins.","mobConcealment");
        range(Feature.TRUE_IDENTITY,"range",15,30);
        value(Feature.TRUE_IDENTITY,"senseLevel",1,2,0,10,"Native Presence Sense contribution; respects higher concealment.","sense");
        value(Feature.TRUE_IDENTITY,"analysisLevel",1,2,0,10,"Native analysis level; mastery defaults to level 2.","analysis");
        active(Feature.VEIL_OF_HUMBLENESS,6000,0,0,0,20,20,30,30);
        value(Feature.VEIL_OF_HUMBLENESS,"concealmentLevel",2,3,0,10,"Native cloak strength while active.","concealment");
        bonus(Feature.VEIL_OF_HUMBLENESS,"movementBonusPercent",0,25,"Mastered movement speed while cloaked.","movementBonus");
        seconds(Feature.VEIL_OF_HUMBLENESS,"attackExposureSeconds",3,3,"Mastered cloak weakness after attacking.");
        value(Feature.VEIL_OF_HUMBLENESS,"exposedConcealmentLevel",1,1,0,10,"Reduced native concealment strength during mastered exposure.","concealment");
        active(Feature.SHATTERED_MASK,9000,0,15,15,8,12,15,15);
        damage(Feature.SHATTERED_MASK,"magicDamage",250,450);
        percent(Feature.SHATTERED_MASK,"criticalBonusReductionPercent",30,30,"Reduce only the critical extra multiplier, not normal damage.","criticalSuppression");
        percent(Feature.SHATTERED_MASK,"buffSuppressionPercent",50,50,"Suppress eligible illusion/temporary attack contributions during the debuff.","buffSuppression");
        // The normal value is 0, so the count note that zero disables count-dependent behavior
        // applies before mastery.
        count(Feature.SHATTERED_MASK,"additionalTargets",0,2,32,"Additional distinct enemies hit by a mastered jump.");
        range(Feature.SHATTERED_MASK,"jumpRange",8,8);
        active(Feature.NAMELESS_EXISTENCE,20000,0,0,0,15,15,60,60);
        value(Feature.NAMELESS_EXISTENCE,"concealmentLevel",3,3,0,10,"Enhanced native concealment; superior detection is respected.","concealment");
        percent(Feature.NAMELESS_EXISTENCE,"copyResistancePercent",80,80,"Reduce hostile ability-copy success while active.","copyProtection");
        percent(Feature.NAMELESS_EXISTENCE,"stealResistancePercent",80,80,"Reduce hostile skill-plunder success while active.","stealProtection");
        damage(Feature.NAMELESS_EXISTENCE,"spiritualDamage",700,700);

        // Runs after every row is added. Replacing values for existing keys is allowed because the
        // loop iterates Feature.values(), not the map itself.
        for (Feature feature:Feature.values()) {
            // List.copyOf yields an unmodifiable list in the same order, so callers of parameters
            // cannot add or remove rows.
            VALUES.put(feature,List.copyOf(VALUES.get(feature)));
            Map<String,Parameter> keys=new HashMap<>();
            // If a feature ever had two rows with the same key, the list would keep both while
            // this put keeps only the later one.
            for (Parameter parameter:VALUES.get(feature)) keys.put(parameter.key(),parameter);
            // Map.copyOf makes the index unmodifiable; an empty HashMap becomes an empty map, not
            // null.
            BY_KEY.put(feature,Map.copyOf(keys));
        }
    }

    /**
     * Private, so the class is only used through its static methods.
     */
    private MechanicDefaults() {}
    /**
     * Returns the frozen list in insertion order. For any Feature constant it is non-null,
     * possibly empty; a null feature returns null because EnumMap.get does so for a null key.
     */
    public static List<Parameter> parameters(Feature feature) { return VALUES.get(feature); }
    /**
     * Looks up the feature's index, then the key, and an unknown key returns null. A null feature
     * makes the first get return null, so the second call throws NullPointerException.
     */
    public static Parameter parameter(Feature feature,String key) { return BY_KEY.get(feature).get(key); }

    /**
     * The place where rows are created; every other helper ends here. It is only reached from the
     * static block, before freezing; after the lists are replaced, an add would throw
     * UnsupportedOperationException.
     */
    private static void value(Feature feature,String key,double normal,double mastered,double min,double max,String purpose,String part) {
        VALUES.get(feature).add(new Parameter(key,normal,mastered,min,max,purpose,part));
    }
    /**
     * Percent values are stored on a 0–100 scale, so 25 is a quarter, not 0.25.
     */
    private static void percent(Feature feature,String key,double normal,double mastered,String purpose,String part) { value(feature,key,normal,mastered,0,100,purpose,part); }
    /**
     * Bonuses may exceed 100, up to 1000.
     */
    private static void bonus(Feature feature,String key,double normal,double mastered,String purpose,String part) { value(feature,key,normal,mastered,0,1000,purpose,part); }
    /**
     * Fixes the purpose text and the "regeneration" tag, so regen rows differ only in key and
     * values.
     */
    private static void regen(Feature feature,String key,double normal,double mastered) { bonus(feature,key,normal,mastered,"Native regeneration bonus; MP is Magicule and AP is Aura.","regeneration"); }
    /**
     * Damage rows share one purpose text, the "damage" tag and 0–1,000,000,000 bounds.
     */
    private static void damage(Feature feature,String key,double normal,double mastered) { value(feature,key,normal,mastered,0,1_000_000_000,"Native damage amount; resistances and nullification still apply.","damage"); }
    /**
     * Heal rows pass through percent, inheriting its 0–100 bounds and adding the "healing" tag.
     */
    private static void heal(Feature feature,String key,double normal,double mastered) { percent(feature,key,normal,mastered,"Maximum-health percentage actually healed; clamps to the native maximum.","healing"); }
    /**
     * Range rows are capped at 64 blocks and carry a null part.
     */
    private static void range(Feature feature,String key,double normal,double mastered) { value(feature,key,normal,mastered,0,64,"Loaded-world targeting radius or range in blocks; never creates chunk tickets.",null); }
    /**
     * Every duration row gets bounds of 0–86,400, one day in seconds, and a unit note appended to
     * its purpose.
     */
    private static void seconds(Feature feature,String key,double normal,double mastered,String purpose) {
        String units=" Configured in seconds (20 game ticks per second).";
        // The extra rounding note is added only when the key is exactly cooldownSeconds and
        // feature.active() is true; other cooldown rows keep just the plain unit note.
        if (key.equals("cooldownSeconds") && feature.active()) {
            units+=" Native per-mode cooldowns round up to whole seconds; zero adds no cooldown.";
        }
        value(feature,key,normal,mastered,0,86_400,purpose+units,null);
    }
    /**
     * The int max widens to double for value, and the minimum is 0.
     */
    private static void count(Feature feature,String key,double normal,double mastered,int max,String purpose) { value(feature,key,normal,mastered,0,max,purpose+" Integer count (fractional configuration values are rounded down); zero disables the corresponding count-dependent behavior.",null); }
    /**
     * Adds five rows in fixed order: mpCost, apCost, range, durationSeconds, cooldownSeconds. The
     * MP and AP costs each take one argument, so their normal and mastered values always match.
     * Range, duration and cooldown take separate normal and mastered values.
     */
    private static void active(Feature feature,double mp,double ap,double rangeN,double rangeM,double durationN,double durationM,double cdN,double cdM) {
        value(feature,"mpCost",mp,mp,0,1_000_000_000,"Activation Magicule cost; Gift principal is additional. Failed validation never charges.",null);
        value(feature,"apCost",ap,ap,0,1_000_000_000,"Activation Aura cost, additional to MP. Atomic payment.",null);
        // These calls go through the same helpers as the other rows, so range gets the 0–64 cap
        // and cooldownSeconds picks up the extra rounding note when feature.active() is true.
        range(feature,"range",rangeN,rangeM); seconds(feature,"durationSeconds",durationN,durationM,"Active duration; zero means instant or explicitly toggled."); seconds(feature,"cooldownSeconds",cdN,cdM,"Native per-mode cooldown after a successful activation.");
    }
}

/*
 * Registers the mod's custom packets and runs the server half of the gift exchange. The server
 * sends a GiftOffer carrying a limit for each energy type. The client answers with a GiftConfirm,
 * which is checked against the nonce, expiry and target held in the sender's virtue state. It is
 * then revalidated in full before energy moves from sender to target. The two client hooks start
 * as no-ops, so received visual and offer packets are dropped until something assigns them.
 */
package dev.pellavex.tensuraheavenlyvirtues.network;

import dev.pellavex.tensuraheavenlyvirtues.config.Feature;
import dev.pellavex.tensuraheavenlyvirtues.runtime.EnergyService;
import dev.pellavex.tensuraheavenlyvirtues.runtime.SkillAccess;
import dev.pellavex.tensuraheavenlyvirtues.runtime.SkillActions;
import dev.pellavex.tensuraheavenlyvirtues.runtime.Targets;
import dev.pellavex.tensuraheavenlyvirtues.runtime.VirtueRuntime;
import dev.pellavex.tensuraheavenlyvirtues.runtime.VirtueState;
import dev.pellavex.tensuraheavenlyvirtues.skill.HeavenlyVirtueSkill;
import dev.pellavex.tensuraheavenlyvirtues.visual.VisualStyle;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class VirtueNetworking {
    /**
     * Each hook is called on every matching packet received by the client.
     */
    public static Consumer<GiftOffer> giftScreen = offer -> { };
    public static Consumer<VisualPayload> visualClient = packet -> { };

    private VirtueNetworking() { }

    /**
     * Every payload id shares the mod namespace; for example, type("gift_offer") yields
     * tensuraheavenlyvirtues:gift_offer.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(String path) {
        return new CustomPacketPayload.Type<>(ResourceLocation.parse("tensuraheavenlyvirtues:" + path));
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        var registrar = event.registrar("1.2");
        registrar.playToServer(FriendAction.TYPE, FriendAction.CODEC, (payload, context) -> {
            // Packets whose context player is not a server player are ignored.
            if (context.player() instanceof ServerPlayer sender) {
                if (payload.clear) VirtueRuntime.get(sender).friends.clear(sender);
                else VirtueRuntime.get(sender).friends.request(sender);
            }
        });
        registrar.playToServer(GiftConfirm.TYPE, GiftConfirm.CODEC, (payload, context) -> {
            if (context.player() instanceof ServerPlayer sender) confirmGift(sender, payload);
        });
        registrar.playToClient(VisualPayload.TYPE, VisualPayload.CODEC, (payload, context) -> visualClient.accept(payload));
        registrar.playToClient(GiftOffer.TYPE, GiftOffer.CODEC, (payload, context) -> giftScreen.accept(payload));
    }

    public static void offerGift(ServerPlayer sender, LivingEntity target, long nonce, long expiry) {
        // Each limit is an energy maximum times this cap value. For example, a maximum of 1000 and
        // a cap result of 0.25 give 250. The same product is computed again at confirmation, so
        // the client's figure is only a display value.
        var percent = SkillAccess.percent(sender, Feature.GIFT_OF_ABUNDANCE, "transferCapPercent");
        var name = target.getDisplayName().getString();
        // Cut to the codec's limit before sending, because writeUtf with a maximum rejects longer
        // strings.
        if (name.length() > GiftOffer.MAX_NAME_LENGTH) name = name.substring(0, GiftOffer.MAX_NAME_LENGTH);
        PacketDistributor.sendToPlayer(sender, new GiftOffer(target.getUUID(), name, nonce,
                EnergyService.maximum(sender, true) * percent,
                EnergyService.maximum(sender, false) * percent,
                SkillAccess.mastered(sender, Feature.GIFT_OF_ABUNDANCE)));
    }

    /**
     * Returns true only when the gift was paid for and delivered. Every rejection returns false,
     * and a few of them also send a message to the sender.
     */
    public static boolean confirmGift(ServerPlayer sender, GiftConfirm confirm) {
        var runtime = VirtueRuntime.get(sender);
        var state = runtime.find(sender);
        // A missing, mismatched or expired offer is rejected without touching the pending state.
        if (state == null || state.giftTarget == null || state.giftNonce != confirm.nonce || state.giftExpiry <= runtime.now()) return false;
        var expectedTargetId = state.giftTarget;
        // The pending offer is cleared before the remaining checks. Any confirm with the right
        // nonce uses it up, even if a later check rejects it.
        state.giftTarget = null;
        state.giftExpiry = 0;
        // Rejects NaN, infinities, zero and negative amounts, and senders who are dead or
        // spectating.
        if (!Double.isFinite(confirm.amount) || confirm.amount <= 0.0 || !sender.isAlive() || sender.isSpectator()) return false;

        // The target comes from the stored UUID, not from the packet. It must still be a live,
        // visible ally other than the sender.
        var entity = sender.serverLevel().getEntity(expectedTargetId);
        if (!(entity instanceof LivingEntity target) || !target.isAlive() || target == sender
                || !Targets.ally(sender, target) || !Targets.visible(sender, target)) return false;
        var feature = Feature.GIFT_OF_ABUNDANCE;
        var instance = SkillAccess.instance(sender, feature.virtue());
        // Rejects the gift if the skill is missing, is not a heavenly virtue skill, or cannot
        // activate in the gift mode.
        if (instance == null || !(instance.getSkill() instanceof HeavenlyVirtueSkill skill)
                || !skill.canActivateSkill(instance, sender, skill.modeIndex(feature))) return false;
        if (!TensuraStorages.getAbilityFrom(sender).isAbilityInActivePreset(instance.getSkill())) return false;
        // Compares squared distances; a range of 8 allows a squared distance of up to 64.
        if (sender.distanceToSqr(target) > Math.pow(SkillAccess.value(sender, feature, "range"), 2)) return false;

        var efficiency = SkillAccess.value(sender, feature, "efficiencyPercent") / 100.0;
        var maximum = EnergyService.maximum(sender, confirm.mp) * SkillAccess.percent(sender, feature, "transferCapPercent");
        // Mastered senders fill the target's reserve room. Otherwise room is the gap between
        // maximum and current energy; for example, 500 maximum and 420 current leave 80.
        var room = instance.isMastered(sender)
                ? EnergyService.reserveRoom(target, confirm.mp)
                : Math.max(0.0, EnergyService.maximum(target, confirm.mp) - EnergyService.current(target, confirm.mp));
        if (efficiency <= 0.0 || maximum <= 0.0 || room <= 0.0) {
            SkillActions.message(sender, "recipient_full");
            return false;
        }
        // Spend is the smallest of the request, the cap, and what fits after efficiency. For
        // example, a request of 100, cap 250, room 80 and efficiency 0.5 give min(100, 250, 160) =
        // 100 spent and 50 delivered.
        var spend = Math.min(confirm.amount, Math.min(maximum, room / efficiency));
        var cost = EnergyService.activationCost(sender, instance,
                SkillAccess.value(sender, feature, "mpCost"), SkillAccess.value(sender, feature, "apCost"));
        // The spend goes in the argument for the chosen energy type and zero goes in the other. A
        // null result means nothing is paid or delivered.
        var payment = EnergyService.payAdjusted(sender, instance, cost, true,
                confirm.mp ? spend : 0.0, confirm.mp ? 0.0 : spend);
        if (payment == null) {
            SkillActions.message(sender, "insufficient_energy");
            return false;
        }
        // Delivery follows the same mastery split as the room calculation: reserve when mastered,
        // real energy otherwise.
        if (instance.isMastered(sender)) EnergyService.addReserve(target, confirm.mp, spend * efficiency);
        else EnergyService.gainReal(target, confirm.mp, spend * efficiency);
        // The tether pulse, helped call and success handling run only after payment and delivery
        // have succeeded.
        runtime.visuals.pulse(sender, target, feature, VisualStyle.TETHER, sender.getBoundingBox().getCenter(),
                target.getBoundingBox().getCenter(), 0.15, true);
        runtime.helped(sender, target);
        SkillActions.success(sender, instance, feature);
        SkillActions.message(sender, "gift_sent");
        return true;
    }

    /**
     * One boolean: true clears the sender's friends, and false makes a friend request.
     */
    public record FriendAction(boolean clear) implements CustomPacketPayload {
        public static final Type<FriendAction> TYPE = VirtueNetworking.type("friend_action");
        public static final StreamCodec<RegistryFriendlyByteBuf, FriendAction> CODEC = StreamCodec.of(
                (buf, value) -> buf.writeBoolean(value.clear), buf -> new FriendAction(buf.readBoolean()));

        @Override public Type<FriendAction> type() { return TYPE; }
    }

    public record GiftOffer(UUID target, String name, long nonce, double mpLimit, double apLimit,
                            boolean mastered) implements CustomPacketPayload {
        private static final int MAX_NAME_LENGTH = 256;
        public static final Type<GiftOffer> TYPE = VirtueNetworking.type("gift_offer");
        /**
         * The writer and reader must keep the same field order. The name is bounded to 256 on both
         * sides, and decoding rejects anything longer.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, GiftOffer> CODEC = StreamCodec.of((buf, value) -> {
            buf.writeUUID(value.target);
            buf.writeUtf(value.name, MAX_NAME_LENGTH);
            buf.writeLong(value.nonce);
            buf.writeDouble(value.mpLimit);
            buf.writeDouble(value.apLimit);
            buf.writeBoolean(value.mastered);
        }, buf -> new GiftOffer(buf.readUUID(), buf.readUtf(MAX_NAME_LENGTH), buf.readLong(), buf.readDouble(),
                buf.readDouble(), buf.readBoolean()));

        @Override public Type<GiftOffer> type() { return TYPE; }
    }

    /**
     * mp selects the energy type. The codec does not check amount; confirmGift validates it.
     */
    public record GiftConfirm(long nonce, boolean mp, double amount) implements CustomPacketPayload {
        public static final Type<GiftConfirm> TYPE = VirtueNetworking.type("gift_confirm");
        public static final StreamCodec<RegistryFriendlyByteBuf, GiftConfirm> CODEC = StreamCodec.of((buf, value) -> {
            buf.writeLong(value.nonce);
            buf.writeBoolean(value.mp);
            buf.writeDouble(value.amount);
        }, buf -> new GiftConfirm(buf.readLong(), buf.readBoolean(), buf.readDouble()));

        @Override public Type<GiftConfirm> type() { return TYPE; }
    }
}

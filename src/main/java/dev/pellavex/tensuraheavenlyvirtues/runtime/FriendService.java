/*
 * Manages friend invitations between players. request aims at a visible player, checks limits and
 * cooldown, stores a token-keyed invitation and sends the recipient clickable accept and reject
 * links; the links run the virtuefriend command registered by commands, which routes to answer.
 * Pending invitations live only in memory, indexed both by token and by each participant, while
 * friendships and the request cooldown deadline are written to VirtueSavedData. erase is the
 * single removal path for an invitation and is reached from answer, from the scheduled expiry task
 * and from logout, which clear also calls.
 */
package dev.pellavex.tensuraheavenlyvirtues.runtime;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.pellavex.tensuraheavenlyvirtues.Config;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class FriendService {
    private final VirtueRuntime runtime;
    /**
     * expiry is an absolute tick from runtime.now(); the invitation counts as expired once now
     * reaches it.
     */
    private record Invitation(UUID token, UUID sender, UUID recipient, long expiry) {}
    private final Map<UUID, Invitation> invitations = new HashMap<>();
    /**
     * byPlayer lists each player's pending tokens, sent or received, so one invitation appears
     * under both players; cooldowns mirrors the saved per-sender deadline and is dropped on
     * logout.
     */
    private final Map<UUID, Set<UUID>> byPlayer = new HashMap<>(); private final Map<UUID, Long> cooldowns = new HashMap<>();
    public FriendService(VirtueRuntime runtime) { this.runtime = runtime; }

    public void request(ServerPlayer sender) {
        if (!Config.ENABLED.get() || !Config.FRIENDSHIPS.get() || !sender.isAlive() || sender.isSpectator()) return;
        // The persisted deadline is checked rather than the cooldowns map, so logout, which drops
        // only the map entry, does not reset the cooldown.
        if (runtime.now() < VirtueSavedData.get(runtime.server()).deadline(sender.getUUID(), "friend-request")) return;
        // The cooldown starts before the target is validated, so a miss or refused request still
        // uses it; Math.max keeps it at least one tick when the configured duration converts to
        // zero ticks.
        cooldowns.put(sender.getUUID(), runtime.now() + Math.max(1, Config.ticks(Config.REQUEST_COOLDOWN.get()))); VirtueSavedData.get(runtime.server()).deadline(sender.getUUID(), "friend-request", cooldowns.get(sender.getUUID()));
        LivingEntity looked = Targets.aimed(sender, sender.entityInteractionRange(), e -> e instanceof ServerPlayer);
        if (!(looked instanceof ServerPlayer recipient) || !Targets.visible(sender, recipient)) { SkillActions.message(sender, "invalid_target"); return; }
        VirtueSavedData saved = VirtueSavedData.get(runtime.server());
        if (saved.friends(sender.getUUID(), recipient.getUUID())) { SkillActions.message(sender, "already_friends"); return; }
        // Either player at the friend cap, or already in MAX_REQUESTS pending invitations counting
        // both directions, blocks the request; with a cap of 3, a recipient holding 3 incoming or
        // outgoing invitations refuses new ones.
        if (saved.friendCount(sender.getUUID()) >= Config.MAX_FRIENDS.get() || saved.friendCount(recipient.getUUID()) >= Config.MAX_FRIENDS.get()
                || byPlayer.getOrDefault(sender.getUUID(), Set.of()).size() >= Config.MAX_REQUESTS.get() || byPlayer.getOrDefault(recipient.getUUID(), Set.of()).size() >= Config.MAX_REQUESTS.get()) { SkillActions.message(sender, "friend_limit"); return; }
        // Rejects a second invitation between the same pair in either direction, since the
        // sender's index holds invitations the sender both made and received.
        for (UUID key : byPlayer.getOrDefault(sender.getUUID(), Set.of())) { Invitation old = invitations.get(key); if (old != null && (old.sender.equals(recipient.getUUID()) || old.recipient.equals(recipient.getUUID()))) { SkillActions.message(sender, "request_pending"); return; } }
        UUID token = UUID.randomUUID(); long expiry = runtime.now() + Config.ticks(Config.REQUEST_DURATION.get());
        Invitation invite = new Invitation(token, sender.getUUID(), recipient.getUUID(), expiry);
        invitations.put(token, invite); byPlayer.computeIfAbsent(sender.getUUID(), k -> new HashSet<>()).add(token); byPlayer.computeIfAbsent(recipient.getUUID(), k -> new HashSet<>()).add(token);
        recipient.sendSystemMessage(Component.translatable("tensuraheavenlyvirtues.friend.request", sender.getDisplayName()).append(" ").append(action("accept", token, ChatFormatting.GREEN)).append(" ").append(action("reject", token, ChatFormatting.RED)));
        // The expiry task is keyed by token so erase can cancel it; when it fires, erase removes
        // the invitation unless it was already answered.
        SkillActions.message(sender, "request_sent"); runtime.schedule(sender, "friend-request/" + token, expiry, () -> erase(token));
    }

    /**
     * Builds one styled link whose click runs the virtuefriend command with the token, matching
     * the literal and word argument registered in commands.
     */
    private static MutableComponent action(String action, UUID token, ChatFormatting color) {
        return Component.translatable("tensuraheavenlyvirtues.friend." + action).withStyle(style -> style.withColor(color)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/virtuefriend " + action + " " + token))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.translatable("tensuraheavenlyvirtues.friend." + action + ".tooltip"))));
    }

    /**
     * Returns true when the answer was delivered, as a rejection notice or a new friendship, and
     * false otherwise; the command turns this into 1 or 0.
     */
    public boolean answer(ServerPlayer recipient, UUID token, boolean accept) {
        // A token naming another recipient is treated like an expired one, so only the invited
        // player can answer.
        Invitation invite = invitations.get(token); if (invite == null || !invite.recipient.equals(recipient.getUUID()) || invite.expiry <= runtime.now()) { SkillActions.message(recipient, "request_expired"); return false; }
        // The invitation is erased before the remaining checks, so a token works once even if the
        // sender is offline or the cap is hit.
        erase(token); ServerPlayer sender = runtime.server().getPlayerList().getPlayer(invite.sender);
        if (!Config.ENABLED.get() || !Config.FRIENDSHIPS.get() || sender == null || !sender.isAlive() || !recipient.isAlive()) return false;
        if (!accept) { SkillActions.message(sender, "request_rejected"); return true; }
        // A false result from addFriend, which receives MAX_FRIENDS, is reported to the recipient
        // as the friend limit.
        if (!VirtueSavedData.get(runtime.server()).addFriend(invite.sender, invite.recipient, Config.MAX_FRIENDS.get())) { SkillActions.message(recipient, "friend_limit"); return false; }
        runtime.visuals.permissionsChanged(sender); runtime.visuals.permissionsChanged(recipient); SkillActions.message(sender, "friend_added"); SkillActions.message(recipient, "friend_added"); return true;
    }

    public void clear(ServerPlayer owner) {
        // Clearing is throttled to once per 20 ticks per player through the runtime's per-player
        // timers.
        if (runtime.now() < runtime.state(owner).timers.getOrDefault("clear-friends", 0L)) return;
        // The friend set is read before clearing so former friends who are online can have their
        // permissions refreshed.
        runtime.state(owner).timers.put("clear-friends", runtime.now() + 20L); Set<UUID> previous = VirtueSavedData.get(runtime.server()).friendsOf(owner.getUUID());
        VirtueSavedData.get(runtime.server()).clearFriends(owner.getUUID()); runtime.visuals.permissionsChanged(owner);
        for (UUID id : previous) { ServerPlayer friend = runtime.server().getPlayerList().getPlayer(id); if (friend != null) runtime.visuals.permissionsChanged(friend); }
        // logout drops the owner's pending invitations in both directions and the in-memory
        // cooldown before bonds are rechecked.
        logout(owner.getUUID()); runtime.bonds.revalidate(owner); SkillActions.message(owner, "friends_cleared");
    }

    private void erase(UUID token) {
        // Returns quietly for unknown tokens, so a late expiry task or a repeated answer does
        // nothing.
        Invitation invite = invitations.remove(token); if (invite == null) return;
        // Empty token sets are removed so the map keeps no entries for players without pending
        // invitations.
        for (UUID owner : new UUID[]{invite.sender, invite.recipient}) { Set<UUID> keys = byPlayer.get(owner); if (keys != null) { keys.remove(token); if (keys.isEmpty()) byPlayer.remove(owner); } }
        // The expiry task is cancelled through the sender, so it stays scheduled when the sender
        // is offline and later finds no invitation.
        ServerPlayer sender = runtime.server().getPlayerList().getPlayer(invite.sender); if (sender != null) runtime.cancel(sender, "friend-request/" + token);
    }
    /**
     * Iterates over a copy because erase removes from the same set and may remove the set itself.
     */
    public void logout(UUID owner) { for (UUID token : Set.copyOf(byPlayer.getOrDefault(owner, Set.of()))) erase(token); cooldowns.remove(owner); }

    public static void commands(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("virtuefriend");
        // accept and reject share one handler; the literal alone decides the accept flag passed to
        // answer.
        for (String action : new String[]{"accept", "reject"}) root.then(Commands.literal(action).then(Commands.argument("token", StringArgumentType.word()).executes(context -> {
            // A token that is not a valid UUID makes UUID.fromString throw
            // IllegalArgumentException, which is answered like an expired request.
            ServerPlayer player = context.getSource().getPlayerOrException(); try { return VirtueRuntime.get(player).friends.answer(player, UUID.fromString(StringArgumentType.getString(context, "token")), action.equals("accept")) ? 1 : 0; }
            catch (IllegalArgumentException ignored) { SkillActions.message(player, "request_expired"); return 0; }
        })));
        event.getDispatcher().register(root);
    }
}

package dev.lz1.srnkSMP;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Handles the team commands. Destructive actions use a two-step confirmation. The first call
 * stores a PendingAction under the sender's UUID in a static map shared by every instance. A
 * second matching call, or confirmAction, then carries it out. Each player holds at most one
 * pending action, and starting another replaces it. In this class, entries are removed only when
 * an action is confirmed or when confirmAction finds one expired.
 */
public class Command implements CommandExecutor {
    private final TeamManager teamManager;
    private final TeamListener teamListener;
    private final MessageManager messageManager;
    private final ConfigManager configManager;
    private final PlayerPreferenceManager preferenceManager;
    
    // 確認待ち操作を管理するマップ
    private static ConcurrentHashMap<UUID, PendingAction> pendingActions = new ConcurrentHashMap<>();
    
    // 確認待ち操作のクラス
    private static class PendingAction {
        /**
         * The type is never null because every constructor sets it, and handlers compare it with
         * equals. targetName is null for leave, delete and the untargeted actions, and teamName is
         * read only by the admin cases in confirmAction.
         */
        String type; // "remove", "leave", "delete", "admin_remove", "admin_delete", "ally_add", "ally_accept", "ally_deny", "ally_cancel", "ally_remove", "admin_ally_add", "admin_ally_remove"
        String targetName; // プレイヤー名またはチーム名
        String teamName; // 管理者コマンド用のチーム名
        long expiresAt;
        
        PendingAction(String type, String targetName, String teamName, long expireMs) {
            this.type = type;
            this.targetName = targetName;
            this.teamName = teamName;
            // Expiry is an absolute wall-clock time. Callers pass seconds * 1000L, and the long
            // literal keeps the product from overflowing int; for example, 30 seconds gives 30000
            // ms.
            this.expiresAt = System.currentTimeMillis() + expireMs;
        }
        
        PendingAction(String type, String targetName, long expireMs) {
            this(type, targetName, null, expireMs);
        }
        
        // 対象なしの操作用のコンストラクタ
        PendingAction(String type, long expireMs) {
            this(type, null, null, expireMs);
        }
        
        /**
         * The comparison is strictly greater, so an action is still valid at exactly expiresAt.
         */
        boolean isExpired() {
            return System.currentTimeMillis() > expiresAt;
        }
    }
    
    private boolean teamRemove(Player player, String[] args) {
        if (args.length < 2) {
            messageManager.sendMessage(player, Message.USAGE_TEAM_REMOVE);
            return true;
        }
        
        Team team = teamManager.getPlayerTeam(player.getUniqueId());
        if (team == null) {
            messageManager.sendMessage(player, Message.TEAM_NOT_IN_TEAM);
            return true;
        }
        
        if (!team.isLeader(player.getUniqueId())) {
            messageManager.sendMessage(player, Message.TEAM_ONLY_LEADER);
            return true;
        }
        
        org.bukkit.entity.Player target = org.bukkit.Bukkit.getPlayer(args[1]);
        java.util.UUID targetUUID = target != null ? target.getUniqueId() : null;
        
        // The target is looked up only among online players, so an offline member cannot be
        // removed through this command even with a correct name.
        if (targetUUID == null) {
            // 未ログインプレイヤーの場合のみエラーメッセージを表示
            messageManager.sendMessage(player, Message.TEAM_PLAYER_NOT_FOUND);
            return true;
        }
        
        if (targetUUID.equals(player.getUniqueId())) {
            messageManager.sendMessage(player, Message.TEAM_CANNOT_REMOVE_SELF);
            return true;
        }
        
        if (!team.isMember(targetUUID)) {
            messageManager.sendMessage(player, Message.TEAM_NOT_MEMBER, args[1]);
            return true;
        }
        
        // 確認処理
        PendingAction pending = pendingActions.get(player.getUniqueId());
        // The second run counts only if the stored action is unexpired, is a "remove", and names
        // exactly the same text as this argument. Any other case falls through and replaces the
        // stored action. So "/team remove A" followed by "/team remove B" asks again for B rather
        // than removing B.
        if (pending != null && !pending.isExpired() && pending.type.equals("remove") && args[1].equals(pending.targetName)) {
            // 2回目の実行 - 実際に削除
            pendingActions.remove(player.getUniqueId());
            
            // The pending entry is cleared before the removal is attempted, so a failed removal
            // needs a fresh two-step request.
            if (teamManager.removePlayerFromTeam(targetUUID)) {
                messageManager.sendMessage(player, Message.TEAM_MEMBER_REMOVED, args[1]);
                if (target != null && target.isOnline()) {
                    messageManager.sendMessage(target, Message.TEAM_YOU_WERE_REMOVED, team.getColor() + team.getName());
                    // 表示名からチーム表示を削除
                    teamListener.updatePlayerDisplayName(target);
                }
            } else {
                messageManager.sendMessage(player, Message.TEAM_REMOVE_FAILED);
            }
        } else {
            // 1回目の実行 - 確認要求
            pendingActions.put(player.getUniqueId(), new PendingAction("remove", args[1], configManager.getConfirmationExpireSeconds() * 1000L));
            messageManager.sendMessage(player, Message.TEAM_CONFIRM_REMOVE, args[1]);
            messageManager.sendMessage(player, Message.TEAM_CONFIRM_PROMPT, configManager.getConfirmationExpireSeconds());
        }
        return true;
    }
    
    private boolean teamLeave(Player player, String[] args) {
        Team team = teamManager.getPlayerTeam(player.getUniqueId());
        if (team == null) {
            messageManager.sendMessage(player, Message.TEAM_NOT_IN_TEAM);
            return true;
        }
        
        // A leader cannot leave. The leader must first hand over leadership or delete the team, so
        // a team is never left without its leader through this path.
        if (team.isLeader(player.getUniqueId())) {
            messageManager.sendMessage(player, Message.TEAM_LEADER_MUST_TRANSFER_OR_DELETE);
            return true;
        }
        
        // 確認処理
        PendingAction pending = pendingActions.get(player.getUniqueId());
        if (pending != null && !pending.isExpired() && pending.type.equals("leave")) {
            // 2回目の実行 - 実際に脱退
            pendingActions.remove(player.getUniqueId());
            
            // The name and color are captured before removal so the messages can still show them
            // after the player has left.
            String teamName = team.getName();
            org.bukkit.ChatColor teamColor = team.getColor();
            
            if (teamManager.removePlayerFromTeam(player.getUniqueId())) {
                messageManager.sendMessage(player, Message.TEAM_LEFT, teamColor + teamName);
                // 表示名からチーム表示を削除
                teamListener.updatePlayerDisplayName(player);
                
                // チームメンバーに通知
                for (java.util.UUID memberUUID : team.getMembers()) {
                    org.bukkit.entity.Player member = org.bukkit.Bukkit.getPlayer(memberUUID);
                    if (member != null) {
                        messageManager.sendMessage(member, Message.TEAM_MEMBER_LEFT, player.getName());
                    }
                }
            } else {
                messageManager.sendMessage(player, Message.TEAM_LEAVE_FAILED);
            }
        } else {
            // 1回目の実行 - 確認要求
            pendingActions.put(player.getUniqueId(), new PendingAction("leave", configManager.getConfirmationExpireSeconds() * 1000L));
            messageManager.sendMessage(player, Message.TEAM_CONFIRM_LEAVE, team.getColor() + team.getName());
            messageManager.sendMessage(player, Message.TEAM_CONFIRM_PROMPT, configManager.getConfirmationExpireSeconds());
        }
        return true;
    }
    
    private boolean teamDelete(Player player, String[] args) {
        Team team = teamManager.getPlayerTeam(player.getUniqueId());
        if (team == null) {
            messageManager.sendMessage(player, Message.TEAM_NOT_IN_TEAM);
            return true;
        }
        
        if (!team.isLeader(player.getUniqueId())) {
            messageManager.sendMessage(player, Message.TEAM_ONLY_LEADER);
            return true;
        }
        
        // 確認処理
        PendingAction pending = pendingActions.get(player.getUniqueId());
        if (pending != null && !pending.isExpired() && pending.type.equals("delete")) {
            // 2回目の実行 - 実際に削除
            pendingActions.remove(player.getUniqueId());
            
            String teamName = team.getName();
            org.bukkit.ChatColor teamColor = team.getColor();
            
            // 削除前にメンバーに通知
            for (java.util.UUID memberUUID : team.getMembers()) {
                org.bukkit.entity.Player member = org.bukkit.Bukkit.getPlayer(memberUUID);
                // The leader is skipped here because the leader gets TEAM_DELETED below. Members
                // are told before deleteTeam runs.
                if (member != null && !member.equals(player)) {
                    messageManager.sendMessage(member, Message.TEAM_DELETED_BY_LEADER, teamColor + teamName);
                }
            }
            
            if (teamManager.deleteTeam(teamName)) {
                messageManager.sendMessage(player, Message.TEAM_DELETED, teamColor + teamName);
                
                // 表示名からチーム表示を削除
                for (java.util.UUID memberUUID : team.getMembers()) {
                    // The Team reference obtained before deletion still supplies the member list
                    // whose display names are refreshed.
                    org.bukkit.entity.Player member = org.bukkit.Bukkit.getPlayer(memberUUID);
                    if (member != null) {
                        teamListener.updatePlayerDisplayName(member);
                    }
                }
            } else {
                messageManager.sendMessage(player, Message.TEAM_DELETE_FAILED);
            }
        } else {
            // 1回目の実行 - 確認要求
            pendingActions.put(player.getUniqueId(), new PendingAction("delete", configManager.getConfirmationExpireSeconds() * 1000L));
            messageManager.sendMessage(player, Message.TEAM_CONFIRM_DELETE, team.getColor() + team.getName());
            messageManager.sendMessage(player, Message.TEAM_CONFIRM_PROMPT, configManager.getConfirmationExpireSeconds());
        }
        return true;
    }
    
    private boolean confirmAction(Player player) {
        PendingAction pending = pendingActions.get(player.getUniqueId());
        if (pending == null) {
            messageManager.sendMessage(player, Message.TEAM_NO_PENDING_ACTION);
            return true;
        }
        
        if (pending.isExpired()) {
            pendingActions.remove(player.getUniqueId());
            messageManager.sendMessage(player, Message.TEAM_CONFIRMATION_EXPIRED);
            return true;
        }
        
        // 対応するコマンドを実行（適切な引数を渡す）
        switch (pending.type) {
            // Each case re-enters the original handler with rebuilt arguments while the pending
            // entry is still stored. The handler therefore takes its second-run branch and repeats
            // its leader and membership checks against the current state, not the state at the
            // first request.
            case "leave":
                return teamLeave(player, new String[]{"leave"});
            case "delete":
                return teamDelete(player, new String[]{"delete"});
            case "remove":
                return teamRemove(player, new String[]{"remove", pending.targetName});
            case "admin_remove":
                return teamAdmin(player, new String[]{"admin", pending.teamName, "remove", pending.targetName});
            case "admin_delete":
                return teamAdmin(player, new String[]{"admin", pending.teamName, "delete"});
            // 同盟関連
            case "admin_ally_remove":
                return teamAdmin(player, new String[]{"admin", pending.teamName, "ally", "remove"});
            case "admin_ally_add":
                return teamAdmin(player, new String[]{"admin", pending.teamName, "ally", "add", pending.targetName});
            case "ally_add":
                return allyAdd(player, new String[]{"ally", "add", pending.targetName});
            case "ally_accept":
                return allyAccept(player, new String[]{"ally", "accept", pending.targetName});
            case "ally_deny":
                return allyDeny(player, new String[]{"ally", "deny", pending.targetName});
            case "ally_cancel":
                return allyCancel(player, new String[]{"ally", "cancel"});
            case "ally_remove":
                return allyRemove(player, new String[]{"ally", "remove"});
            default:
                return true;
        }
    }
    
    private boolean teamLeader(Player player, String[] args) {
        if (args.length < 2) {
            messageManager.sendMessage(player, Message.USAGE_TEAM_LEADER);
            return true;
        }
        
        Team team = teamManager.getPlayerTeam(player.getUniqueId());
        if (team == null) {
            messageManager.sendMessage(player, Message.TEAM_NOT_IN_TEAM);
            return true;
        }
        
        if (!team.isLeader(player.getUniqueId())) {
            messageManager.sendMessage(player, Message.TEAM_ONLY_LEADER);
            return true;
        }
        
        Player target = org.bukkit.Bukkit.getPlayer(args[1]);
        if (target == null || !target.isOnline()) {
            messageManager.sendMessage(player, Message.TEAM_PLAYER_NOT_FOUND);
            return true;
        }
        
        if (!team.isMember(target.getUniqueId())) {
            messageManager.sendMessage(player, Message.TEAM_NOT_MEMBER, target.getName());
            return true;
        }
        
        if (team.isLeader(target.getUniqueId())) {
            messageManager.sendMessage(player, Message.TEAM_ALREADY_LEADER, target.getName());
            return true;
        }
        
        // リーダー交代処理
        try {
            // Teamクラスのsetterメソッドを使用
            team.setLeader(target.getUniqueId());
            // setLeader changes the Team object directly rather than going through the manager, so
            // the manager is flagged separately.
            teamManager.markDirty();
            
            // 通知
            for (java.util.UUID memberUUID : team.getMembers()) {
                Player member = org.bukkit.Bukkit.getPlayer(memberUUID);
                if (member != null) {
                    // The new leader gets a personal message. Every other online member, including
                    // the previous leader, gets the transfer notice.
                    if (member.equals(target)) {
                        messageManager.sendMessage(member, Message.TEAM_YOU_ARE_NOW_LEADER, team.getColor() + team.getName());
                    } else {
                        messageManager.sendMessage(member, Message.TEAM_LEADERSHIP_TRANSFERRED, target.getName());
                    }
                }
            }
        } catch (Exception e) {
            messageManager.sendMessage(player, Message.TEAM_TRANSFER_FAILED);
            e.printStackTrace();
        }
        
        return true;
    }
    
    private boolean teamStatus(CommandSender sender, String[] args) {
        // コンソールの場合はデフォルト言語で表示
        String language = sender instanceof Player ? null : messageManager.getValidatedDefaultLanguage(configManager.getDefaultLanguage());
        // 引数があればそのチームのステータスを表示、なければ自分のチームを表示
        Team team;
        if (args.length < 2) {
            // コンソールの場合は引数必須
            if (!(sender instanceof Player)) {
                sender.sendMessage(org.bukkit.ChatColor.RED + "Console must specify a team name: /team status <team>");
                return true;
            }
            Player player = (Player) sender;
            // 自分のチームを表示
            team = teamManager.getPlayerTeam(player.getUniqueId());
            if (team == null) {
                messageManager.sendMessage(player, Message.TEAM_STATUS_NOT_IN_TEAM_VIEW_OTHERS);
                return true;
            }
        } else {
            // 指定されたチームを表示
            team = teamManager.getTeam(args[1]);
            if (team == null) {
                if (sender instanceof Player) {
                    messageManager.sendMessage((Player) sender, Message.TEAM_NOT_FOUND);
                } else {
                    sender.sendMessage(messageManager.getMessage(language, Message.TEAM_NOT_FOUND));
                }
                return true;
            }
        }
        
        // Playerの場合は言語別メッセージを送信、コンソールの場合は言語を指定してメッセージを送信
        if (sender instanceof Player player) {
            messageManager.sendMessage(player, Message.TEAM_STATUS_HEADER, team.getColor() + team.getName());
            messageManager.sendMessage(player, Message.TEAM_STATUS_LEADER, Bukkit.getOfflinePlayer(team.getLeader()).getName());
            
            // The message line is skipped when the team message is empty.
            if (!team.getMessage().isEmpty()) {
                messageManager.sendMessage(player, Message.TEAM_STATUS_MESSAGE, team.getMessage());
            }
            
            // PVPステータス
            String pvpStatus = team.isPvpEnabled() ? messageManager.getMessage(player, Message.ON) : messageManager.getMessage(player, Message.OFF);
            messageManager.sendMessage(player, Message.TEAM_STATUS_PVP, pvpStatus);
            
            // 同盟チーム（クリック可能）
            Alliance alliance = teamManager.getAlliance(team.getName());
            if (alliance != null) {
                // 同盟相手のチーム名を取得
                String otherTeamName = alliance.getOtherTeam(team.getName());
                Team otherTeam = teamManager.getTeam(otherTeamName);
                // If the allied team no longer resolves, its name is still shown, in white.
                org.bukkit.ChatColor otherColor = otherTeam != null ? otherTeam.getColor() : org.bukkit.ChatColor.WHITE;
                
                // 同盟プレフィックスを取得
                String allianceLabel = messageManager.getMessage(player, Message.TEAM_STATUS_ALLIANCE, "");
                // プレースホルダーを削除
                allianceLabel = allianceLabel.replace("{0}", "");
                
                TextComponent message = new TextComponent(allianceLabel);
                
                TextComponent teamNameComponent = new TextComponent(otherTeamName);
                // TextComponent takes the BungeeCord color type, so the Bukkit color is converted
                // through its format character.
                teamNameComponent.setColor(ChatColor.getByChar(otherColor.getChar()));
                teamNameComponent.setUnderlined(true);
                teamNameComponent.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/ally status " + otherTeamName));
                
                String hoverText = messageManager.getMessage(player, Message.CLICK_TO_VIEW_ALLIANCE_STATUS);
                // A result starting with "message." is treated as a missing translation. The
                // fallback uses Japanese if the stored preference is "ja", or, with no preference,
                // if the client locale starts with "ja"; otherwise it uses English.
                if (hoverText.startsWith("message.")) {
                    String lang = preferenceManager.getLanguage(player.getUniqueId());
                    if (lang == null) {
                        String locale = player.getLocale();
                        lang = locale.startsWith("ja") ? "ja" : "en";
                    }
                    hoverText = lang.equals("ja") ? "クリックで同盟ステータスを表示" : "Click to view alliance status";
                }
                teamNameComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(hoverText).create()));
                message.addExtra(teamNameComponent);
                
                // ステータス表示
                if (alliance.getStatus() == Alliance.AllianceStatus.PENDING_TERMINATION) {
                    String timeLeft = alliance.getFormattedTimeUntilTermination(
                        configManager.getAllianceTerminationCooldownHours(), messageManager, player);
                    String terminatingTeam = alliance.getTerminatingTeam();
                    String statusText = org.bukkit.ChatColor.RED + " (" + messageManager.getMessage(player, Message.STATUS_TERMINATING_IN, timeLeft, terminatingTeam) + ")";
                    message.addExtra(new TextComponent(statusText));
                } else {
                    String statusText = org.bukkit.ChatColor.GREEN + " (" + messageManager.getMessage(player, Message.STATUS_ACTIVE) + ")";
                    message.addExtra(new TextComponent(statusText));
                }
                
                player.spigot().sendMessage(message);
            } else {
                messageManager.sendMessage(player, Message.TEAM_STATUS_ALLIANCE, messageManager.getMessage(player, Message.NONE));
            }
            
            // メンバー
            StringBuilder memberList = new StringBuilder();
            // Each entry is a green dot for an online member or a gray dot for an offline one,
            // followed by the name. A gray ", " goes before every entry except the first, so two
            // members give "●A, ●B".
            for (java.util.UUID memberUUID : team.getMembers()) {
                Player member = Bukkit.getPlayer(memberUUID);
                String status = (member != null && member.isOnline()) ? org.bukkit.ChatColor.GREEN + "●" : org.bukkit.ChatColor.GRAY + "●";
                String name = Bukkit.getOfflinePlayer(memberUUID).getName();
                
                if (memberList.length() > 0) {
                    memberList.append(org.bukkit.ChatColor.GRAY).append(", ");
                }
                memberList.append(status).append(org.bukkit.ChatColor.WHITE).append(" ").append(name);
            }
            
            // The current count and the configured maximum fill the header, for example 3 of 5
            // members.
            messageManager.sendMessage(player, Message.TEAM_STATUS_MEMBERS,
                team.getMemberCount(), configManager.getTeamMaxMembers(), memberList.toString());
        } else {
            // コンソールの場合、言語別メッセージを使用
            sender.sendMessage(messageManager.getMessage(language, Message.TEAM_STATUS_HEADER, team.getColor() + team.getName()));
            sender.sendMessage(messageManager.getMessage(language, Message.TEAM_STATUS_LEADER, Bukkit.getOfflinePlayer(team.getLeader()).getName()));
            
            if (!team.getMessage().isEmpty()) {
                sender.sendMessage(messageManager.getMessage(language, Message.TEAM_STATUS_MESSAGE, team.getMessage()));
            }
            
            String pvpStatus = team.isPvpEnabled() ? messageManager.getMessage(language, Message.ON) : messageManager.getMessage(language, Message.OFF);
            sender.sendMessage(messageManager.getMessage(language, Message.TEAM_STATUS_PVP, pvpStatus));
            
            Alliance alliance = teamManager.getAlliance(team.getName());
            // The console version sends plain text with no click or hover events, so the other
            // team's name and status go straight into the alliance placeholder.
            if (alliance != null) {
                // 同盟相手のチーム名を取得
                String otherTeamName = alliance.getOtherTeam(team.getName());
                Team otherTeam = teamManager.getTeam(otherTeamName);
                org.bukkit.ChatColor otherColor = otherTeam != null ? otherTeam.getColor() : org.bukkit.ChatColor.WHITE;
                
                if (alliance.getStatus() == Alliance.AllianceStatus.PENDING_TERMINATION) {
                    String timeLeft = alliance.getFormattedTimeUntilTermination(
                        configManager.getAllianceTerminationCooldownHours(), messageManager, language);
                    String terminatingTeam = alliance.getTerminatingTeam();
                    sender.sendMessage(messageManager.getMessage(language, Message.TEAM_STATUS_ALLIANCE, 
                        otherColor + otherTeamName + org.bukkit.ChatColor.RED + " (" + messageManager.getMessage(language, Message.STATUS_TERMINATING_IN, timeLeft, terminatingTeam) + ")"));
                } else {
                    sender.sendMessage(messageManager.getMessage(language, Message.TEAM_STATUS_ALLIANCE, 
                        otherColor + otherTeamName + org.bukkit.ChatColor.GREEN + " (" + messageManager.getMessage(language, Message.STATUS_ACTIVE) + ")"));
                }
            } else {
                sender.sendMessage(messageManager.getMessage(language, Message.TEAM_STATUS_ALLIANCE, messageManager.getMessage(language, Message.NONE)));
            }
            
            StringBuilder memberList = new StringBuilder();
            for (java.util.UUID memberUUID : team.getMembers()) {
                Player member = Bukkit.getPlayer(memberUUID);
                String status = (member != null && member.isOnline()) ? org.bukkit.ChatColor.GREEN + "●" : org.bukkit.ChatColor.GRAY + "●";
                String name = Bukkit.getOfflinePlayer(memberUUID).getName();
                
                if (memberList.length() > 0) {
                    memberList.append(org.bukkit.ChatColor.GRAY).append(", ");
                }
                memberList.append(status).append(org.bukkit.ChatColor.WHITE).append(" ").append(name);
            }
            
            sender.sendMessage(messageManager.getMessage(language, Message.TEAM_STATUS_MEMBERS,
                team.getMemberCount(), configManager.getTeamMaxMembers(), memberList.toString()));
        }
        
        return true;
    }
    
}

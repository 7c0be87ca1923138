package dev.lz1.srnkSMP;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Executor for /srnksmp. Every path returns true, so Bukkit never falls back to printing the usage
 * text from plugin.yml; each branch sends its own usage or error message instead.
 */
public class Command implements CommandExecutor {

    private final TeamManager teamManager;
    private final SrnkSMP plugin;
    private final MessageManager messageManager;
    private final ConfigManager configManager;
    private final PlayerPreferenceManager preferenceManager;

    /**
     * Console and players take different paths. The console changes the server-wide default in
     * config.yml; a player changes only their own stored preference.
     */
    private boolean handleLang(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            // コンソールからの処理
            if (args.length != 2) {
                // The console has no personal language, so its replies always use the validated
                // server default.
                String lang = messageManager.getValidatedDefaultLanguage(configManager.getDefaultLanguage());
                sender.sendMessage(messageManager.getMessage(lang, Message.SRNKSMP_LANG_USAGE));
                return true;
            }
            
            String language = args[1].toLowerCase();
            
            // "auto" means "no personal preference", which has no meaning for the server default,
            // so the console is refused.
            if (language.equals("auto")) {
                String lang = messageManager.getValidatedDefaultLanguage(configManager.getDefaultLanguage());
                sender.sendMessage(messageManager.getMessage(lang, Message.SRNKSMP_LANG_CONSOLE_NO_AUTO));
                return true;
            }
            
            if (messageManager.isValidLanguage(language)) {
                // config.ymlを更新
                plugin.getConfig().set("system.default-language", language);
                plugin.saveConfig();
                
                // ConfigManagerのdefaultLanguageを再読み込み
                configManager.reload();
                
                // MessageManagerをリロードして新しい言語を適用
                messageManager.reload();
                
                // The language is read back after the reload, so the confirmation is already
                // written in the new default.
                String currentLang = messageManager.getValidatedDefaultLanguage(configManager.getDefaultLanguage());
                sender.sendMessage(messageManager.getMessage(currentLang, Message.SRNKSMP_LANG_SET, language));
            } else {
                String lang = messageManager.getValidatedDefaultLanguage(configManager.getDefaultLanguage());
                sender.sendMessage(messageManager.getMessage(lang, Message.SRNKSMP_LANG_INVALID, 
                    String.join(", ", messageManager.getAvailableLanguages())));
            }
            return true;
        }
        
        Player player = (Player) sender;
        
        // A bare "/srnksmp lang" only reports the setting; a missing preference is shown as
        // "auto".
        if (args.length == 1) {
            // 現在の言語設定を表示
            String currentLang = preferenceManager.getLanguage(player.getUniqueId());
            if (currentLang != null) {
                messageManager.sendMessage(player, Message.SRNKSMP_LANG_CURRENT, currentLang);
            } else {
                messageManager.sendMessage(player, Message.SRNKSMP_LANG_CURRENT, "auto");
            }
            return true;
        }
        
        if (args.length != 2) {
            messageManager.sendMessage(player, Message.SRNKSMP_LANG_USAGE);
            return true;
        }
        
        // Lowercased before validation and storage, so "JA" and "ja" store the same value.
        String language = args[1].toLowerCase();
        
        if (language.equals("auto")) {
            // 自動設定に戻す
            preferenceManager.removeLanguage(player.getUniqueId());
            messageManager.sendMessage(player, Message.SRNKSMP_LANG_AUTO);
            return true;
        }
        
        if (messageManager.isValidLanguage(language)) {
            preferenceManager.setLanguage(player.getUniqueId(), language);
            messageManager.sendMessage(player, Message.SRNKSMP_LANG_SET, language);
        } else {
            messageManager.sendMessage(player, Message.SRNKSMP_LANG_INVALID, 
                String.join(", ", messageManager.getAvailableLanguages()));
        }
        return true;
    }
    
    /**
     * Dispatch order decides who may run what: lang and status are open to everyone, autospec
     * needs only srnksmp.autospec, and everything after the admin check (admin, backup, reload,
     * unknown subcommands) needs srnksmp.admin.
     */
    private boolean handleSrnkSMPCommand(CommandSender sender, String[] args) {
        // 引数なしの場合はヘルプを表示
        if (args.length == 0) {
            if (sender instanceof Player) {
                Player player = (Player) sender;
                showSrnkSMPHelp(player);
            } else {
                // コンソールからの場合
                String lang = messageManager.getValidatedDefaultLanguage(configManager.getDefaultLanguage());
                sender.sendMessage(messageManager.getMessage(lang, Message.HELP_SMP_HEADER));
                sender.sendMessage(messageManager.getMessage(lang, Message.HELP_SMP_LANG));
                sender.sendMessage(messageManager.getMessage(lang, Message.HELP_SMP_STATUS));
                sender.sendMessage(messageManager.getMessage(lang, Message.HELP_SMP_RELOAD));
                sender.sendMessage(messageManager.getMessage(lang, Message.HELP_SMP_AUTOSPEC));
                sender.sendMessage(messageManager.getMessage(lang, Message.HELP_SMP_ADMIN));
            }
            return true;
        }
        
        if (args[0].equalsIgnoreCase("lang")) {
            return handleLang(sender, args);
        }
        
        if (args[0].equalsIgnoreCase("status")) {
            return handleStatus(sender, args);
        }
        
        // autospecコマンドはadmin権限がなくてもsrnksmp.autospec権限があれば実行可能
        if (args[0].equalsIgnoreCase("autospec")) {
            if (!sender.hasPermission("srnksmp.autospec")) {
                messageManager.sendMessage(sender, Message.SPECMODE_NO_PERMISSION);
                return true;
            }
            // 残りの引数でhandleAutospecCommandを呼び出す
            String[] newArgs = new String[args.length - 1];
            System.arraycopy(args, 1, newArgs, 0, args.length - 1);
            return handleAutospecCommand(sender, newArgs);
        }
        
        // An unknown subcommand from a sender without srnksmp.admin gets the no-permission
        // message, not the usage text.
        if (!sender.hasPermission("srnksmp.admin")) {
            messageManager.sendMessage(sender, Message.ADMIN_NO_PERMISSION);
            return true;
        }
        
        if (args[0].equalsIgnoreCase("admin")) {
            return teamAdmin(sender, args);
        }
        
        if (args[0].equalsIgnoreCase("backup")) {
            return handleBackup(sender, args);
        }
        if (args[0].equalsIgnoreCase("reload")) {
            // Reads config.yml straight from disk, so edits made by hand since startup are picked
            // up.
            File configFile = new File(plugin.getDataFolder(), "config.yml");
            
            if (!configFile.exists()) {
                // config.ymlが存在しない場合は生成
                configManager.ensureConfigExists();
            }
            
            try {
                // YAMLファイルを読み込み
                plugin.getConfig().load(configFile);
            } catch (Exception e) {
                plugin.getLogger().severe("Failed to reload config.yml: " + e.getMessage());
                return true;
            }
            
            // ConfigManagerを再読み込み
            configManager.reload();
            
            // MessageManagerも再読み込み
            messageManager.reload();
            
            messageManager.sendMessage(sender, Message.SRNKSMP_RELOADED);
            return true;
        }
        
        messageManager.sendMessage(sender, Message.SRNKSMP_USAGE);
        return true;
    }
    
    private boolean handleBackup(CommandSender sender, String[] args) {
        // Second-resolution timestamp, e.g. 20240102_030405. Files.copy is called without
        // REPLACE_EXISTING, so a second backup within the same second throws and ends up in the
        // catch block.
        String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
        File dataFolder = plugin.getDataFolder();
        
        // バックアップ対象のファイル
        Map<String, String[]> backupTargets = new LinkedHashMap<>();
        backupTargets.put("config", new String[]{"config.yml", "config_backup_" + timestamp + ".yml"});
        backupTargets.put("teams", new String[]{"teams.json", "teams_backup_" + timestamp + ".json"});
        backupTargets.put("preferences", new String[]{"player_preferences.json", "player_preferences_backup_" + timestamp + ".json"});
        
        try {
            int backedUpCount = 0;
            
            // 引数がある場合は特定のファイルのみバックアップ
            if (args.length > 1) {
                // Target names are matched case-insensitively because the argument is lowercased
                // and the keys are lowercase.
                String target = args[1].toLowerCase();
                if (backupTargets.containsKey(target)) {
                    String[] fileNames = backupTargets.get(target);
                    File sourceFile = new File(dataFolder, fileNames[0]);
                    File backupFile = new File(dataFolder, fileNames[1]);
                    
                    if (sourceFile.exists()) {
                        Files.copy(sourceFile.toPath(), backupFile.toPath());
                        sender.sendMessage(org.bukkit.ChatColor.GREEN + "Backed up " + fileNames[0] + " to " + fileNames[1]);
                        backedUpCount++;
                    } else {
                        sender.sendMessage(org.bukkit.ChatColor.YELLOW + "File not found: " + fileNames[0]);
                    }
                } else {
                    sender.sendMessage(org.bukkit.ChatColor.RED + "Unknown backup target: " + args[1]);
                    sender.sendMessage(org.bukkit.ChatColor.YELLOW + "Available targets: config, teams, preferences");
                    return true;
                }
            } else {
                // 全ファイルをバックアップ
                for (Map.Entry<String, String[]> entry : backupTargets.entrySet()) {
                    String[] fileNames = entry.getValue();
                    File sourceFile = new File(dataFolder, fileNames[0]);
                    File backupFile = new File(dataFolder, fileNames[1]);
                    
                    if (sourceFile.exists()) {
                        Files.copy(sourceFile.toPath(), backupFile.toPath());
                        backedUpCount++;
                    }
                }
                messageManager.sendMessage(sender, Message.SRNKSMP_BACKUP_SUCCESS, timestamp);
            }
            
            if (backedUpCount == 0 && args.length > 1) {
                sender.sendMessage(org.bukkit.ChatColor.YELLOW + "No files were backed up.");
            }
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to backup: " + e.getMessage());
            messageManager.sendMessage(sender, Message.SRNKSMP_BACKUP_FAILED);
        }
        
        return true;
    }
    
    /**
     * Lookup order: exact online name, then a case-insensitive search of offline players, then a
     * team name. A team that shares a name with a known player can therefore never be reached
     * through this command.
     */
    private boolean handleStatus(CommandSender sender, String[] args) {
        if (args.length < 2) {
            // /srnksmp status のみの場合は自分のステータスを表示
            if (sender instanceof Player) {
                Player player = (Player) sender;
                return showPlayerStatus(sender, player, player);
            } else {
                messageManager.sendMessage(sender, Message.STATUS_USAGE);
                return true;
            }
        }
        
        String targetName = args[1];
        
        // まずオンラインプレイヤーを検索
        Player onlinePlayer = Bukkit.getPlayerExact(targetName);
        if (onlinePlayer != null) {
            return showPlayerStatus(sender, onlinePlayer, null);
        }
        
        // オフラインプレイヤーを検索
        OfflinePlayer targetPlayer = null;
        // Linear scan over every player the server has seen. Players whose name is unknown (null)
        // are skipped.
        for (OfflinePlayer offline : Bukkit.getOfflinePlayers()) {
            if (offline.getName() != null && offline.getName().equalsIgnoreCase(targetName)) {
                targetPlayer = offline;
                break;
            }
        }
        
        // Filters out OfflinePlayer entries for accounts that never joined.
        if (targetPlayer != null && (targetPlayer.hasPlayedBefore() || targetPlayer.isOnline())) {
            return showPlayerStatus(sender, targetPlayer, null);
        }
        
        // チーム名で検索
        Team team = teamManager.getTeam(targetName);
        if (team != null) {
            return showTeamStatus(sender, team);
        }
        
        messageManager.sendMessage(sender, Message.STATUS_PLAYER_NOT_FOUND, targetName);
        return true;
    }
    
    /**
     * viewerPlayer, when given, picks the language; otherwise the sender does. Language
     * resolution: stored preference, then "ja" for any client locale starting with "ja", else
     * "en". The console always gets "en", not the configured server default.
     */
    private boolean showPlayerStatus(CommandSender sender, OfflinePlayer targetPlayer, Player viewerPlayer) {
        // 言語を取得
        String lang;
        if (sender instanceof Player) {
            Player player = viewerPlayer != null ? viewerPlayer : (Player) sender;
            String preference = preferenceManager.getLanguage(player.getUniqueId());
            if (preference != null) {
                lang = preference;
            } else {
                String locale = player.getLocale();
                lang = locale.startsWith("ja") ? "ja" : "en";
            }
        } else {
            lang = "en"; // コンソールはデフォルト英語
        }
        
        String playerName = targetPlayer.getName();
        UUID playerUuid = targetPlayer.getUniqueId();
        boolean isOnline = targetPlayer.isOnline();
        
        // プレイヤーのチームを取得
        Team team = teamManager.getPlayerTeam(playerUuid);
        String teamName = team != null ? team.getName() : messageManager.getMessage(lang, Message.STATUS_NO_TEAM);
        String role = null;
        if (team != null) {
            // Role is decided only by comparing against the team leader's UUID; every other member
            // is shown as member.
            role = team.getLeader().equals(playerUuid) ? 
                messageManager.getMessage(lang, Message.STATUS_ROLE_LEADER) : 
                messageManager.getMessage(lang, Message.STATUS_ROLE_MEMBER);
        }
        
        // 最終オンライン時刻を取得（オフラインの場合）
        String lastSeen = null;
        // Bukkit reports 0 for getLastPlayed when the time is unknown, so no last-seen line is
        // shown in that case.
        if (!isOnline && targetPlayer.getLastPlayed() > 0) {
            long lastPlayed = targetPlayer.getLastPlayed();
            long timeDiff = System.currentTimeMillis() - lastPlayed;
            lastSeen = formatTimeDifference(timeDiff, lang);
        }
        
        // 出力
        messageManager.sendMessage(sender, Message.STATUS_HEADER, playerName);
        
        // オンライン/オフライン状態を表示
        if (isOnline) {
            messageManager.sendMessage(sender, Message.STATUS_ONLINE);
        } else {
            messageManager.sendMessage(sender, Message.STATUS_OFFLINE);
            if (lastSeen != null) {
                messageManager.sendMessage(sender, Message.STATUS_LAST_SEEN, lastSeen);
            }
        }
        
        if (team != null) {
            // プレイヤーの場合はチーム名をクリック可能にする
            if (sender instanceof Player) {
                // The label is built with an empty argument and its {0} stripped, so the team name
                // can be appended as a separate clickable component.
                String teamLabel = messageManager.getMessage(lang, Message.STATUS_TEAM, "");
                TextComponent message = new TextComponent(teamLabel.replace("{0}", ""));
                
                TextComponent teamNameComponent = new TextComponent(teamName);
                org.bukkit.ChatColor teamColor = team.getColor();
                // Maps the Bukkit team colour to the Bungee colour with the same format char,
                // since chat components take the Bungee type.
                net.md_5.bungee.api.ChatColor spigotColor = 
                    net.md_5.bungee.api.ChatColor.getByChar(teamColor.getChar());
                teamNameComponent.setColor(spigotColor);
                teamNameComponent.setUnderlined(true);
                // The click re-runs status with the team name. It resolves to the team only if no
                // known player has that name.
                teamNameComponent.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/srnksmp status " + teamName));
                teamNameComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    new ComponentBuilder(lang.equals("ja") ? "クリックでチーム情報を表示" : "Click to view team info").create()));
                
                message.addExtra(teamNameComponent);
                sender.spigot().sendMessage(message);
            } else {
                messageManager.sendMessage(sender, Message.STATUS_TEAM, teamName);
            }
            messageManager.sendMessage(sender, Message.STATUS_ROLE, role);
        } else {
            messageManager.sendMessage(sender, Message.STATUS_NO_TEAM_INFO);
        }
        
        return true;
    }
    
    /**
     * Uses the same language rules as showPlayerStatus, but the labels here are hard-coded ja/en
     * strings rather than entries from the message files.
     */
    private boolean showTeamStatus(CommandSender sender, Team team) {
        // 言語を取得
        String lang;
        if (sender instanceof Player) {
            Player player = (Player) sender;
            String preference = preferenceManager.getLanguage(player.getUniqueId());
            if (preference != null) {
                lang = preference;
            } else {
                String locale = player.getLocale();
                lang = locale.startsWith("ja") ? "ja" : "en";
            }
        } else {
            lang = "en";
        }
        
        String teamName = team.getName();
        UUID leaderUuid = team.getLeader();
        OfflinePlayer leader = Bukkit.getOfflinePlayer(leaderUuid);
        // Leader and member names fall back to "Unknown" when the server has no name on record for
        // that UUID.
        String leaderName = leader.getName() != null ? leader.getName() : "Unknown";
        
        // チームメンバーを取得
        List<UUID> members = team.getMembers();
        int memberCount = members.size();
        
        // 同盟チームを取得
        List<String> allies = new ArrayList<>();
        // getAlliance returns a single alliance, so the list holds at most one ally.
        Alliance teamAlliance = teamManager.getAlliance(teamName);
        if (teamAlliance != null) {
            allies.add(teamAlliance.getOtherTeam(teamName));
        }
        
        // 出力
        String headerLabel = lang.equals("ja") ? "=== チーム情報: {0} ===" : "=== Team Info: {0} ===";
        sender.sendMessage(headerLabel.replace("{0}", teamName));
        
        // リーダー情報（プレイヤーの場合はクリック可能）
        if (sender instanceof Player) {
            String leaderLabel = lang.equals("ja") ? "リーダー: " : "Leader: ";
            TextComponent message = new TextComponent(leaderLabel);
            
            TextComponent leaderComponent = new TextComponent(leaderName);
            leaderComponent.setColor(net.md_5.bungee.api.ChatColor.GOLD);
            leaderComponent.setUnderlined(true);
            leaderComponent.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/srnksmp status " + leaderName));
            leaderComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                new ComponentBuilder(lang.equals("ja") ? "クリックでプレイヤー情報を表示" : "Click to view player info").create()));
            
            message.addExtra(leaderComponent);
            sender.spigot().sendMessage(message);
        } else {
            String leaderLabel = lang.equals("ja") ? "リーダー: {0}" : "Leader: {0}";
            sender.sendMessage(leaderLabel.replace("{0}", leaderName));
        }
        
        String memberCountLabel = lang.equals("ja") ? "メンバー数: {0}" : "Members: {0}";
        sender.sendMessage(memberCountLabel.replace("{0}", String.valueOf(memberCount)));
        
        // メンバーリスト
        String membersLabel = lang.equals("ja") ? "メンバー:" : "Members:";
        sender.sendMessage(membersLabel);
        for (UUID memberUuid : members) {
            OfflinePlayer member = Bukkit.getOfflinePlayer(memberUuid);
            String memberName = member.getName() != null ? member.getName() : "Unknown";
            boolean isOnline = member.isOnline();
            
            // プレイヤーの場合はクリック可能にする
            if (sender instanceof Player) {
                TextComponent message = new TextComponent("  - ");
                
                TextComponent memberComponent = new TextComponent(memberName);
                if (isOnline) {
                    memberComponent.setColor(net.md_5.bungee.api.ChatColor.GREEN);
                } else {
                    memberComponent.setColor(net.md_5.bungee.api.ChatColor.GRAY);
                }
                memberComponent.setUnderlined(true);
                memberComponent.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/srnksmp status " + memberName));
                memberComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    new ComponentBuilder(lang.equals("ja") ? "クリックでプレイヤー情報を表示" : "Click to view player info").create()));
                
                message.addExtra(memberComponent);
                
                // オンライン/オフライン状態も表示
                String statusLabel = isOnline ? 
                    (lang.equals("ja") ? " [オンライン]" : " [Online]") : 
                    (lang.equals("ja") ? " [オフライン]" : " [Offline]");
                TextComponent statusComponent = new TextComponent(statusLabel);
                statusComponent.setColor(isOnline ? net.md_5.bungee.api.ChatColor.GREEN : net.md_5.bungee.api.ChatColor.GRAY);
                message.addExtra(statusComponent);
                
                sender.spigot().sendMessage(message);
            } else {
                String statusLabel = isOnline ? 
                    (lang.equals("ja") ? " [オンライン]" : " [Online]") : 
                    (lang.equals("ja") ? " [オフライン]" : " [Offline]");
                sender.sendMessage("  - " + memberName + statusLabel);
            }
        }
        
        // 同盟情報
        if (allies != null && !allies.isEmpty()) {
            String alliesLabel = lang.equals("ja") ? "同盟チーム:" : "Allied Teams:";
            sender.sendMessage(alliesLabel);
            for (String allyName : allies) {
                if (sender instanceof Player) {
                    TextComponent message = new TextComponent("  - ");
                    
                    TextComponent allyComponent = new TextComponent(allyName);
                    allyComponent.setColor(net.md_5.bungee.api.ChatColor.AQUA);
                    allyComponent.setUnderlined(true);
                    allyComponent.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/srnksmp status " + allyName));
                    allyComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        new ComponentBuilder(lang.equals("ja") ? "クリックでチーム情報を表示" : "Click to view team info").create()));
                    
                    message.addExtra(allyComponent);
                    sender.spigot().sendMessage(message);
                } else {
                    sender.sendMessage("  - " + allyName);
                }
            }
        }
        
        return true;
    }
    
    /**
     * Truncating division; only the largest non-zero unit is reported. For example, 90,000 ms
     * gives 90 s, which is 1 minute, so the result is "1 minute ago". 3,700,000 ms gives 1 hour.
     */
    private String formatTimeDifference(long milliseconds, String lang) {
        long seconds = milliseconds / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;
        
        if (days > 0) {
            return messageManager.getMessage(lang, Message.TIME_DAYS_AGO, String.valueOf(days));
        } else if (hours > 0) {
            return messageManager.getMessage(lang, Message.TIME_HOURS_AGO, String.valueOf(hours));
        } else if (minutes > 0) {
            return messageManager.getMessage(lang, Message.TIME_MINUTES_AGO, String.valueOf(minutes));
        } else {
            return messageManager.getMessage(lang, Message.TIME_SECONDS_AGO, String.valueOf(seconds));
        }
    }
}

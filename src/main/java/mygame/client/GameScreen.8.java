package mygame.client;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.math.Vector2;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GameScreen extends ScreenAdapter {

    private final MyWorldGame game;
    private final Connection conn;
    /**
     * -1 means no id is known yet.
     */
    private int myId = -1;

    // ---- world state ----

    private final Map<Integer, Avatar> avatars = new HashMap<>();

    // ---- chat ----

    // Chat tabs; each one has an unread flag and a clickable rect.
    private enum ChatTab {
        GLOBAL("Global"), PRIVATE("Private"), PARTY("Party"), GUILD("Guild");
        final String label;

        ChatTab(String l) {
            label = l;
        }
    }

    /**
     * Indexed by ChatTab ordinal, so reordering the enum constants reorders these slots.
     */
    private final boolean[] chatUnread = new boolean[ChatTab.values().length];
    private final float[][] chatTabRects = new float[ChatTab.values().length][4];
    private ChatTab chatTab = ChatTab.GLOBAL;
    private String whisperTo;


    private boolean friendsOpen;

    // ---- guild ----
    private String guildName;
    private String guildLeader;
    // [0] is the member's name
    private final List<String[]> guildMembers;

    // ---- friends ----
    // [0] is the friend's name
    private final List<String[]> friends;
    // Pending friend request, if any — answered with /friendyes or /friendno.
    private String friendRequest;
    /**
     * The offer is live only while this is above 0 and friendRequest is set.
     */
    private float friendRequestLeft;      // time left on the yes/no offer
    private final float[] friendYes, friendNo, friendsRect;
    // Clickable rows of the friends panel and what each one does.
    private final List<float[]> friendButtonRects;
    private final List<Runnable> friendButtonActions;

    // ---- party ----
    // Who leads our party (a player id), or 0.
    private int partyLeader;
    // Party members as avatar ids.
    private final List<Integer> partyIds;
    // Invite we're being shown, if any — answered with /join or /decline as a chat command.
    private String inviteFrom;
    /**
     * The invite is live only while this is above 0 and inviteFrom is set.
     */
    private float inviteLeft;            // time left on the offer

    private final float[] joinRect;

    private final float[] noRect, leaveRect;
    private float menuX, menuY;   // where the right-click menu opens
    private boolean typing;   // is the chat box capturing keys?


    private void openPlayerMenu(Avatar pl, float x, float y) {
        closeMenu();
        boolean inMyParty = partyIds.contains(pl.id);
        if (pl.id == myId) {
            // Returning here leaves the menu empty and menuX/menuY unchanged.
            if (partyLeader == 0) return;   // no party, nothing to do on yourself
            addMenu("Leave party", () -> conn.send("SAY", "/leave"));
        } else {
            addMenu("Message " + pl.name, () -> {
                whisperTo = pl.name;
                switchChat(ChatTab.PRIVATE);
                typing = true;
            });
            boolean friend = false;
            // Names match case-insensitively.
            for (String[] f : friends) if (f[0].equalsIgnoreCase(pl.name)) friend = true;
            if (!friend) addMenu("Add friend", () -> conn.send("SAY", "/friend " + pl.name));
            addMenu("Send gold", () -> openGoldTransfer(pl.name));
            // Inviting is offered when we have no party or lead it.
            if (!inMyParty && (partyLeader == 0 || partyLeader == myId))
                addMenu("Invite to party", () -> conn.send("SAY", "/invite " + pl.name));
            if (inMyParty && partyLeader == myId)
                addMenu("Remove from party", () -> conn.send("SAY", "/kick " + pl.name));
            addMenu("Inspect", () -> conn.send("INSPECT", pl.id));
            Avatar meAv = avatars.get(myId);
            if (isGm()) addMenu("Attack", () -> conn.send("ATTACK", pl.id));
            addMenu("Trade", () -> conn.send("TRADE", "ask", pl.id));
            // Only the guild leader can invite, and only players not already in the guild.
            if (!guildName.isEmpty() && guildLeader.equalsIgnoreCase(
                    avatars.get(myId) == null ? "" : avatars.get(myId).name)) {
                boolean member = false;
                for (String[] gm : guildMembers) if (gm[0].equalsIgnoreCase(pl.name)) member = true;
                if (!member) addMenu("Invite to guild", () -> conn.send("SAY", "/guild invite " + pl.name));
            }
        }
        menuX = x;
        menuY = y;
    }

    private void switchChat(ChatTab t) {
        chatTab = t;
        // Opening a tab clears its unread flag.
        chatUnread[t.ordinal()] = false;
    }

    /**
     * Submit a chat line for the active tab: slash commands go straight to the server,
     * party lines as /p, guild lines as /gc, private lines as /w to the current peer,
     * and everything else as a plain line.
     */
    private void sendChat(String text) {
        // "?gmpassword" is treated as the slash command.
        if (text.toLowerCase().startsWith("?gmpassword")) text = "/" + text.substring(1);
        // Checked before the tab, so slash commands skip tab routing on every tab.
        if (text.startsWith("/")) {
            conn.send("SAY", text);
        } else if (chatTab == ChatTab.PARTY) {
            // A leader of 0 means no party; the hint is shown locally and nothing is sent.
            if (partyLeader == 0)
                addChat("* You're not in a party. Right-click a player to invite them.", ChatTab.PARTY);
            else
                conn.send("SAY", "/p " + text);
        } else if (chatTab == ChatTab.GUILD) {
            if (guildName.isEmpty())
                addChat("* You're not in a guild. Visit the Guild house in Haven.", ChatTab.GUILD);
            else
                conn.send("SAY", "/gc " + text);
        } else if (chatTab == ChatTab.PRIVATE) {
            if (whisperTo == null)
                addChat("* Right-click a player and choose Message, or type /w name message.", ChatTab.PRIVATE);
            else
                conn.send("SAY", "/w " + whisperTo + " " + text);
        } else {
            conn.send("SAY", text);
        }
    }

    /**
     * Order decides which overlay gets a click: friend offer, friends panel, party invite, chat
     * tabs, then leave. True means the click was consumed.
     */
    private boolean clickChatOrParty(float x, float y) {
        // A pending friend yes/no wins over everything it covers.
        if (friendRequestLeft > 0 && friendRequest != null) {
            if (inside(friendYes, x, y)) {
                conn.send("SAY", "/friendyes");
                // Zeroing the timer hides the offer, so a second click on the same spot falls
                // through to whatever lies beneath.
                friendRequestLeft = 0;
                return true;
            }
            if (inside(friendNo, x, y)) {
                conn.send("SAY", "/friendno");
                friendRequestLeft = 0;
                return true;
            }
        }
        // The open friends panel swallows every click inside it.
        if (friendsOpen && inside(friendsRect, x, y)) {
            // friendButtonRects and friendButtonActions are parallel lists; index i of one belongs
            // to index i of the other.
            for (int i = 0; i < friendButtonRects.size(); i++)
                if (inside(friendButtonRects.get(i), x, y)) {
                    friendButtonActions.get(i).run();
                    // Only the first matching button runs, even when rects overlap.
                    break;
                }
            return true;
        }
        if (inviteLeft > 0 && inviteFrom != null) {
            if (inside(joinRect, x, y)) {
                conn.send("SAY", "/join");
                inviteLeft = 0;
                return true;
            }
            if (inside(noRect, x, y)) {
                conn.send("SAY", "/decline");
                inviteLeft = 0;
                return true;
            }
        }
        for (ChatTab t : ChatTab.values()) {
            if (inside(chatTabRects[t.ordinal()], x, y)) {
                switchChat(t);
                return true;
            }
        }
        if (partyLeader != 0 && inside(leaveRect, x, y)) {
            conn.send("SAY", "/leave");
            return true;
        }

        return false;
    }

    /** The nearest avatar that is neither a player nor a pet, within reach of the point, if any. */
    private Avatar clickableNear(float tx, float ty) {
        Avatar best = null;
        // Only avatars strictly closer than this reach qualify; a point 0.8 away is picked on
        // touch (1.1) but not otherwise (0.75). Ties keep the first one found.
        float bestDist = Touch.on() ? 1.1f : 0.75f;   // wider reach on touch screens
        for (Avatar a : avatars.values()) {
            if (a.isPlayer() || a.isPet()) continue;
            float d = Vector2.dst(tx, ty, a.drawX + 0.5f, a.drawY + 0.5f);
            if (d < bestDist) {
                best = a;
                bestDist = d;
            }
        }
        return best;
    }

    // ---- network ----

    private void readServer() {
        String[] m;
        while ((m = conn.poll()) != null) {
            try {
                handle(m);
            } catch (RuntimeException e) {
                // A bad message is logged and reading goes on.
                Gdx.app.error("net", "Bad message " + java.util.Arrays.toString(m), e);
            }
            // Stop draining once a handler has moved the game to another screen, so no further
            // messages are handled by this one.
            if (game.getScreen() != this) return;   // handler switched screens
        }

        // The screen check keeps a closed connection from logging out again after a handler has
        // already left this screen.
        if (conn.isFinished() && game.getScreen() == this) {
            // myId still at -1 means no id was ever known, so the closed-by-server text is used;
            // any other value counts as a drop.
            logout(myId < 0 ? "Server closed the connection." : "Disconnected from server.");
        }
    }
}

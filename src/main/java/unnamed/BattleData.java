package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The party and the map state that battles and saves share. partyOrder holds one row per party
 * slot: {1, actor index} for a soldier on foot, {0, tank index} for a tank with its crew.
 */
public final class BattleData {
    public static Actor[] actors;
    public static Tank[] tanks;
    public static int[][] partyOrder;
    public static int[][] mapMarks;
    public static String mapName = "";
    public static Camera camera = new Camera();
    public static MapView mapView = new MapView();
    public static MapInfo currentMap = new MapInfo();
    public static int offsetX;
    public static int offsetY;
    public static int focusX;
    public static int focusY;
    public static boolean battleMode;
    public static boolean eventMode;
    public static Player leader;
    public static Vector boxes = new Vector();

    /**
     * The starting party: a tank driven by the first soldier, and a second soldier on foot.
     */
    public static void newGame() {
        actors = new Actor[]{new Actor(0), new Actor(1)};
        tanks = new Tank[]{new Tank(0)};
        tanks[0].crewIndex = 0;
        Player.roleItems = new Item[10];
        Player.tankItems = new Item[10];
        give(0, 1);
        give(0, 1);
        give(0, 2);
        give(0, 3);
        give(2, 1);
        give(2, 2);
        give(2, 3);
        give(2, 3);
        give(2, 4);
        Player.gold = 100;
        boxes.removeAllElements();
        refreshParty();
        refresh();
    }

    /**
     * Puts one item of the kind's table (0 soldiers', 2 tanks') into its bag.
     */
    public static void give(int kind, int id) {
        Consumable.loadItemData();
        Consumable.loadEquipData();
        Consumable item = new Consumable(id);
        item.type = kind;
        item.init();
        Player.addItem(item);
        Consumable.releaseData(0);
        Consumable.releaseData(1);
    }

    public static void addBox(Box box) {
        boxes.addElement(box);
    }

    /**
     * Puts the leader, the map sprites and the bag counts in line with the party after a load.
     */
    public static void refresh() {
        leader = partyOrder[0][0] == 1 ? actors[partyOrder[0][1]] : tanks[partyOrder[0][1]];
        for (int i = 0; i < actors.length; i++) {
            if (actors[i].mapSprite == null) {
                actors[i].mapSprite = ImageLoader.loadSprite(SpritePaths.actorMapSprites[actors[i].roleId],
                        SpritePaths.actorMapImages[actors[i].roleId]);
            }
            if (actors[i].sprite == null) {
                actors[i].setSprite(actors[i].mapSprite);
            }
        }
        for (int i = 0; i < tanks.length; i++) {
            if (tanks[i].sprite == null) {
                tanks[i].setSprite(ImageLoader.loadSprite(SpritePaths.tankSprites[tanks[i].roleId],
                        SpritePaths.tankImages[tanks[i].roleId]));
            }
        }
        Player.countItems();
    }

    /**
     * Rebuilds partyOrder with new rows: every crewed tank, then every living soldier on foot.
     */
    public static void refreshParty() {
        Vector rows = new Vector();
        for (int i = 0; tanks != null && i < tanks.length; i++) {
            if (tanks[i].crewIndex != -1) {
                rows.addElement(new int[]{0, i});
            }
        }
        for (int i = 0; i < actors.length; i++) {
            if (!inTank(i) && !actors[i].dead) {
                rows.addElement(new int[]{1, i});
            }
        }
        partyOrder = new int[rows.size()][];
        rows.copyInto(partyOrder);
    }

    private static boolean inTank(int actorIdx) {
        for (int i = 0; tanks != null && i < tanks.length; i++) {
            if (tanks[i].crewIndex == actorIdx) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the dead actor out of the party. It stays in actors, with the dead sprite a load gives
     * it, so actor indices do not change.
     */
    public static void removeDeadActor(int index) {
        actors[index].setSprite(ImageLoader.loadSprite("/role/actorDead.sprite", "/role/actorDead.png"));
        refreshParty();
    }

    /**
     * The crew climbs out: slot becomes the soldier, standing where the tank stood.
     */
    public static boolean leaveTank(int tankIdx, int crewIdx, int slot) {
        if (crewIdx == -1) {
            return false;
        }
        tanks[tankIdx].crewIndex = -1;
        actors[crewIdx].battleX = tanks[tankIdx].battleX;
        actors[crewIdx].battleY = tanks[tankIdx].battleY;
        partyOrder[slot] = new int[]{1, crewIdx};
        return true;
    }

    /**
     * The soldier boards the first empty tank that is not wrecked.
     */
    public static boolean boardTank(int actorIdx, int slot) {
        for (int i = 0; tanks != null && i < tanks.length; i++) {
            if (tanks[i].crewIndex == -1 && !tanks[i].dead) {
                tanks[i].crewIndex = actorIdx;
                tanks[i].battleX = actors[actorIdx].battleX;
                tanks[i].battleY = actors[actorIdx].battleY;
                partyOrder[slot] = new int[]{0, i};
                return true;
            }
        }
        return false;
    }

    public static Image createImage(String path) {
        return ImageUtil.load(path);
    }
}

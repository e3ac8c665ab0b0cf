/*
 * Saves game state to named SaveStore records and reads it back. Each save method deletes its
 * record, opens it with mode 6 and writes fields. Each load method opens with mode 1, skips
 * reading when open returns false, and must read fields in exactly the order the matching save
 * wrote them. All methods share the static store. saveMap and loadGame move the full game snapshot
 * through the private helpers, and callApi lets a map script read from store while loadGame has it
 * open.
 */
package unnamed;

import basic.BeginMidlet;

import java.io.IOException;

public final class GameSaver
  implements GameScreen
{
  /**
   * Holds the record the current call is using; callApi reads from whatever it holds at that
   * moment.
   */
  private static SaveStore store;
  private static GameHost mapScript;
  /**
   * Slot 0 carries ChipData.currentChipId, and loadChipIds replaces the array with one of the
   * saved length.
   */
  private static int[] chipIds = new int[10];

  public static void saveTime(long time, byte slot)
  {
    try {
      store = new SaveStore();
      SaveStore.deleteStore("jb2_time" + slot);

      store.open("jb2_time" + slot, 6);
      // Eight bytes, most significant first, so that loadTime can rebuild the long as a high int
      // followed by a low int.
      store.writeByte((int)(time >>> 56) & 0xFF);
      store.writeByte((int)(time >>> 48) & 0xFF);
      store.writeByte((int)(time >>> 40) & 0xFF);
      store.writeByte((int)(time >>> 32) & 0xFF);
      store.writeByte((int)(time >>> 24) & 0xFF);
      store.writeByte((int)(time >>> 16) & 0xFF);
      store.writeByte((int)(time >>> 8) & 0xFF);
      store.writeByte((int)time & 0xFF);
      store.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    store = null;
  }

  public static long loadTime(byte slot) {
    long l = 0L;
    try {
      boolean opened = (store = new SaveStore()).open("jb2_time" + slot, 1);
      if (opened) {
        // The high four bytes are shifted up 32 bits; the value stays 0 when the record is absent.
        l = (long)store.readInt() << 32;
        // The mask stops sign extension: a low half of -1 adds 4294967295 instead of subtracting
        // 1.
        l += (store.readInt() & 0xFFFFFFFFL);
      }
      store.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    store = null;
    return l;
  }

  public static void saveBuyRecord()
  {
    store = new SaveStore();
    SaveStore.deleteStore("jb2_buyRecordName");
    store.open("jb2_buyRecordName", 6);
    try {
      // Each array is stored as a presence byte (0 for null), then its length and bytes when
      // present; loadBuyRecord reads the same layout.
      if (ChipData.purchaseData == null)
        store.writeByte(0);
      else {
        store.writeByte(1);
        store.writeInt(ChipData.purchaseData.length);
        store.writeBytes(ChipData.purchaseData);
      }

      if (PlayerState.buyRecord == null)
        store.writeByte(0);
      else {
        store.writeByte(1);
        store.writeInt(PlayerState.buyRecord.length);
        store.writeBytes(PlayerState.buyRecord);
      }

      store.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    store = null;
  }

  public static void loadBuyRecord() {
    boolean opened = (store = new SaveStore()).open("jb2_buyRecordName", 1);
    if (!opened) {
      return;
    }
    try {
      // Any byte other than 1 clears purchaseData.
      if (store.readByte() == 1) {
        ChipData.purchaseData = new byte[store.readInt()];
        store.readFully(ChipData.purchaseData);
      }
      else
      {
        ChipData.purchaseData = null;
      }
      if (store.readByte() == 1) {
        PlayerState.buyRecord = new byte[store.readInt()];
        store.readFully(PlayerState.buyRecord);
        // buyRecord must hold at least nine bytes for these copies.
        PlayerState.buyFlag0 = PlayerState.buyRecord[0];
        PlayerState.buyFlag1 = PlayerState.buyRecord[1];
        PlayerState.buyFlag2 = PlayerState.buyRecord[2];
        PlayerState.buyFlag3 = PlayerState.buyRecord[3];
        PlayerState.buyFlag4 = PlayerState.buyRecord[4];
        PlayerState.buyFlag5 = PlayerState.buyRecord[5];
        PlayerState.buyFlag6 = PlayerState.buyRecord[6];
        PlayerState.buyFlag7 = PlayerState.buyRecord[7];
        PlayerState.buyFlag8 = PlayerState.buyRecord[8];
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    // A record of exactly 6 bytes is taken raw as buyRecord, and only flags 1, 4 and 5 are
    // refreshed from it.
    if (store.recordSize == 6) {
      PlayerState.buyRecord = store.recordData;
      PlayerState.buyFlag1 = PlayerState.buyRecord[1];
      PlayerState.buyFlag4 = PlayerState.buyRecord[4];
      PlayerState.buyFlag5 = PlayerState.buyRecord[5];
    }
    store.close();
  }

  public static void saveChip(int slot)
  {
    store = new SaveStore();
    SaveStore.deleteStore("jb2_chip" + slot);

    store.open("jb2_chip" + slot, 6);
    try {
      // ChipData writes its own layout, and loadChip hands the same kind of store to loadChipState
      // to read it back.
      ChipData.saveChipState(store);
      store.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    store = null;
  }

  public static void loadChip(int slot)
  {
    try {
      boolean opened = (store = new SaveStore()).open("jb2_chip" + slot, 1);
      if (opened)
        ChipData.loadChipState(store);
      store.close();
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    store = null;
  }

  public static void saveNames(String[] names, int slot)
  {
    try {
      store = new SaveStore();
      SaveStore.deleteStore("jb2_name" + slot);

      store.open("jb2_name" + slot, 6);
      // Writes one UTF string per entry; loadNames reads back exactly two, so names needs two
      // entries to round-trip.
      for (int i = 0; i < names.length; i++) {
        store.writeUTF(names[i]);
      }
      store.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    store = null;
  }

  public static String[] loadNames(int slot) {
    // Always two slots; both stay null when the record is absent.
    String[] names = new String[2];
    try {
      boolean opened = (store = new SaveStore()).open("jb2_name" + slot, 1);
      if (opened) {
        for (int i = 0; i < names.length; i++) {
          names[i] = store.readUTF();
        }
      }
      store.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    store = null;
    return names;
  }

  ////保存地图的所有数值 和对象的状态等一切
  public static void saveMap(String name)
  {
    store = new SaveStore();

    SaveStore.deleteStore(name);
    store.open(name, 6);
    SaveStore out = store;
    try
    {
      // Field order from here to the hint text is the record format, and loadGame reads it in the
      // same order, so any change must be made in both.
      MapStorage.save(out);

      out.writeUTF(BattleData.mapName);

      out.writeUTF(ScriptManager.loadMapScriptName);
      System.out.println("KScriptObjXTempManager.getLoadMapScriptName()=" + ScriptManager.loadMapScriptName);
      out.writeInt(BattleData.camera.x);
      out.writeInt(BattleData.camera.y);
      out.writeInt(BattleData.offsetX);
      out.writeInt(BattleData.offsetY);
      out.writeInt(ConfigData.current.col);
      out.writeInt(ConfigData.current.row);
      out.writeInt(Options.mode);
      out.writeInt(Player.gold);
      out.writeInt(BattleData.focusX);
      out.writeInt(BattleData.focusY);
      out.writeBoolean(BattleData.battleMode);
      out.writeBoolean(BattleData.eventMode);
      saveMapLayout(out);

      saveTanks(out);
      saveActors(out);
      saveGlobals(out);
      saveItems(out);
      saveChipIds(out);
      // The hint text sits behind a presence byte so that a null value comes back as absent.
      out.writeBoolean(Screen.getInstance().hintEnabled);
      out.writeInt(Screen.getInstance().hintCount);

      if (Screen.getInstance().hintText == null) {
        out.writeByte(0);
      }
      else {
        out.writeByte(1);
        out.writeUTF(Screen.getInstance().hintText);
      }
    } catch (Exception e) {
      // A failure is logged, and the partly written record is still closed below.
      Logger.log("saveMap wrong");
      e.printStackTrace();
    }
    store.close();
    store = null;
  }

  public final void loadGame(String name)
  {
    boolean opened = (store = new SaveStore()).open(name, 1);
    if (!opened) {
      Logger.log("没有存档");

      return;
    }

    try
    {
      MapStorage.load(store);

      BattleData.mapName = store.readUTF();

      ScriptManager.loadMapScriptName = store.readUTF();
      System.out.println("loadMapScriptName =" + ScriptManager.loadMapScriptName);
      BattleData.mapView.setMap(BattleData.mapName + "");

      // Passing this as the host lets the script's reads reach callApi below.
      mapScript = BeginMidlet.loadScript(ScriptManager.loadMapScriptName + "", this);
      ScreenPair pair = new ScreenPair();
      new ScriptManager();
      // When a script is already running, the new pair records it as previousScript before the map
      // script is appended to ScriptManager.scripts.
      if (ScriptManager.current() != null) {
        pair.previousScript = ScriptManager.current().script;
      }
      pair.script = mapScript;
      ScriptManager.scripts.addElement(pair);
      // main runs before the remaining fields are read, while store is still open, so any callApi
      // read it makes consumes bytes from this point in the record.
      pair.script.call("main");

      BattleData.camera.x = store.readInt();
      BattleData.camera.y = store.readInt();
      BattleData.offsetX = store.readInt();
      BattleData.offsetY = store.readInt();
      ConfigData.current.col = store.readInt();
      ConfigData.current.row = store.readInt();
      Options.mode = store.readInt();
      Player.gold = store.readInt();
      BattleData.focusX = store.readInt();
      BattleData.focusY = store.readInt();
      BattleData.battleMode = store.readBoolean();
      BattleData.eventMode = store.readBoolean();

      loadMapLayout(store);

      loadTanks(store);

      loadActors(store);
      // The save must contain at least one actor.
      BeginMidlet.leaderState = BattleData.actors[0].state;

      loadGlobals(store);

      loadItems(store);

      loadChipIds(store);

      // the first party entry picks the leader: 1 means an actor, otherwise a tank
      BattleData.leader = 
        (BattleData.partyOrder[0][0] == 1 ? BattleData.actors[
        BattleData.partyOrder[0][1]] : 
        BattleData.tanks[
        BattleData.partyOrder[0][1]]);

      Screen.getInstance().hintEnabled = store.readBoolean();
      // This int is the one saveMap wrote from hintCount.
      Screen.getInstance().hintCount = store.readInt();

      // A presence byte of 1 is followed by the text; otherwise hintText keeps its current value.
      if (store.readByte() == 1) {
        Screen.getInstance().hintText = store.readUTF();
      }
      // Once every field is restored, the pending hint is cleared before BattleData.refresh runs
      // on the new data.
      Screen.hintPending = false;
      BattleData.refresh();
    } catch (Exception e) {
      Logger.log("loadGame wrong");
      e.printStackTrace();
    }
    // Reached on success and after a logged failure.
    store.close();
    store = null;
  }

  private static void saveChipIds(SaveStore out) throws IOException
  {
    // The current chip id is copied into slot 0 right before writing, so the saved array carries
    // it.
    chipIds[0] = ChipData.currentChipId;
    out.writeInt(chipIds.length);
    for (int i = 0; i < chipIds.length; i++) {
      out.writeInt(chipIds[i]);
    }
  }

  private static void loadChipIds(SaveStore in) throws IOException
  {
    // The length comes from the record, and it must be at least 1 for slot 0 below.
    chipIds = new int[in.readInt()];
    for (int j = 0; j < chipIds.length; j++) {
      chipIds[j] = in.readInt();
    }
    ChipData.currentChipId = chipIds[0];
  }

  private static void saveMapLayout(SaveStore out) throws IOException
  {
    // Count first, then each party entry as two ints.
    out.writeInt(BattleData.partyOrder.length);
    for (int i = 0; i < BattleData.partyOrder.length; i++) {
      out.writeInt(BattleData.partyOrder[i][0]);
      out.writeInt(BattleData.partyOrder[i][1]);
    }
    // Marks are written as a presence byte, a short count, then three ints per mark.
    if (BattleData.mapMarks == null)
      out.writeByte(0);
    else {
      out.writeByte(1);
      out.writeShort(BattleData.mapMarks.length);
      for (int h = 0; h < BattleData.mapMarks.length; h++) {
        out.writeInt(BattleData.mapMarks[h][0]);
        out.writeInt(BattleData.mapMarks[h][1]);
        out.writeInt(BattleData.mapMarks[h][2]);
      }
    }
  }

  private static void loadMapLayout(SaveStore in) throws IOException
  {
    BattleData.partyOrder = new int[in.readInt()][2];
    for (int j = 0; j < BattleData.partyOrder.length; j++) {
      BattleData.partyOrder[j][0] = in.readInt();
      BattleData.partyOrder[j][1] = in.readInt();
    }
    // When the presence byte is 0, mapMarks is left as it was rather than set to null.
    if (in.readByte() == 1) {
      BattleData.mapMarks = new int[in.readShort()][3];
      for (int j = 0; j < BattleData.mapMarks.length; j++) {
        BattleData.mapMarks[j][0] = in.readInt();
        BattleData.mapMarks[j][1] = in.readInt();
        BattleData.mapMarks[j][2] = in.readInt();
      }
    }
  }

  private static void saveTanks(SaveStore out)
    throws IOException
  {
    System.out.println("in the saveTank =" + BattleData.tanks);
    // A null array is saved as count 0, and loadTanks turns count 0 into null, so an empty array
    // also comes back as null.
    if (BattleData.tanks == null) {
      out.writeInt(0);
    } else {
      out.writeInt(BattleData.tanks.length);
      for (int i = 0; i < BattleData.tanks.length; i++) {
        // The tank id comes before each tank's own data so that loadTanks can construct the Tank
        // before calling load.
        out.writeInt(BattleData.tanks[i].tankId);
        BattleData.tanks[i].save(out);
      }
    }
  }

  private static void loadTanks(SaveStore in) throws IOException {
    int i = in.readInt();
    if (i == 0) {
      BattleData.tanks = null;
    } else {
      BattleData.tanks = new Tank[i];
      for (int j = 0; j < i; j++) {
        int k = in.readInt();
        if (BattleData.tanks[j] == null) {
          BattleData.tanks[j] = new Tank(k);
        }
        BattleData.tanks[j].load(in);

        // roleId, restored by load, indexes the parallel sprite and image path arrays.
        int m = BattleData.tanks[j].roleId;

        BattleData.tanks[j].setSprite(
          ImageLoader.loadSprite(
          SpritePaths.tankSprites[m], 
          SpritePaths.tankImages[m]));

        // Re-applies the loaded action to the sprite just set.
        BattleData.tanks[j].setAction(
          BattleData.tanks[j].action);
      }
    }
  }

  private static void saveGlobals(SaveStore out)
  {
    try {
      // Chapter, stage and phase are stored as ints, but loadGlobals narrows them to byte, so
      // values outside -128 to 127 wrap; for example 200 loads as -56.
      out.writeInt(GlobalState.chapter);
      out.writeInt(GlobalState.stage);

      // Each array is a count followed by its elements, and null is written as count 0.
      if (GlobalState.flagNames == null)
        out.writeInt(0);
      else {
        out.writeInt(GlobalState.flagNames.length);
        for (int h = 0; h < GlobalState.flagNames.length; h++)
          out.writeUTF(GlobalState.flagNames[h]);
      }
      if (GlobalState.flagValues == null)
        out.writeInt(0);
      else {
        out.writeInt(GlobalState.flagValues.length);
        for (int h = 0; h < GlobalState.flagValues.length; h++)
          out.writeInt(GlobalState.flagValues[h]);
      }
      if (GlobalState.notes == null)
        out.writeInt(0);
      else {
        out.writeInt(GlobalState.notes.length);
        for (int h = 0; h < GlobalState.notes.length; h++)
          out.writeUTF(GlobalState.notes[h]);
      }
      out.writeInt(GlobalState.phase);
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }

  private static void loadGlobals(SaveStore in) {
    try {
      GlobalState.chapter = (byte)in.readInt();
      GlobalState.stage = (byte)in.readInt();
      int i;
      // A count of 0 leaves the existing array in place rather than clearing it.
      if ((i = in.readInt()) != 0) {
        GlobalState.flagNames = new String[i];
        for (int j = 0; j < GlobalState.flagNames.length; j++) {
          GlobalState.flagNames[j] = in.readUTF();
        }
      }
      if ((i = in.readInt()) != 0) {
        GlobalState.flagValues = new int[i];
        for (int j = 0; j < GlobalState.flagValues.length; j++) {
          GlobalState.flagValues[j] = in.readInt();
        }
      }
      if ((i = in.readInt()) != 0) {
        GlobalState.notes = new String[i];
        for (int j = 0; j < GlobalState.notes.length; j++) {
          GlobalState.notes[j] = in.readUTF();
        }
      }
      GlobalState.phase = (byte)in.readInt();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  static private void saveActors(SaveStore out)
    throws IOException
  {
    // actors must be non-null here; unlike tanks, there is no null case.
    out.writeInt(BattleData.actors.length);

    for (int i = 0; i < BattleData.actors.length; i++) {
      out.writeInt(BattleData.actors[i].roleId);
      BattleData.actors[i].save(out);
    }
  }

  static private void loadActors(SaveStore in)
    throws IOException
  {
    int i = in.readInt();
    BattleData.actors = new Actor[i];
    int j = 0;
    for (int k = 0; k < i; k++) {
      // The saved roleId goes to the constructor, then load restores the rest, including the
      // roleId that picks the sprite below.
      int actorId = in.readInt();
      if (BattleData.actors[k] == null) {
        BattleData.actors[k] = new Actor(actorId);
      }
      BattleData.actors[k].load(in);
      j = BattleData.actors[k].roleId;
      // Dead actors share one fixed sprite, and living ones use the map sprite paths for their
      // role.
      if (!BattleData.actors[k].dead)
      {
        BattleData.actors[k].setSprite(
          ImageLoader.loadSprite(
          SpritePaths.actorMapSprites[j], 
          SpritePaths.actorMapImages[j]));
      }
      else
        BattleData.actors[k].setSprite(
          ImageLoader.loadSprite("/role/actorDead.sprite", 
          "/role/actorDead.png"));

      // Re-applies the loaded action to the sprite just set.
      BattleData.actors[k].setAction(
        BattleData.actors[k].action);
    }
  }

  private static void saveItems(SaveStore out)
    throws IOException
  {
    // Each slot starts with a presence byte, and a present item is followed by its type byte and
    // its own data.
    if (Player.roleItems != null) {
      out.writeInt(Player.roleItems.length);
      for (int i = 0; i < Player.roleItems.length; i++) {
        if (Player.roleItems[i] != null) {
          out.writeByte(1);
          out.writeByte(Player.roleItems[i].type);
          Player.roleItems[i].writeTo(out);
        } else {
          out.writeByte(0);
        }
      }
    } else {
      out.writeInt(0);
    }

    out.writeInt(Player.selectedRoleItem);

    if (Player.roleItemIds != null) {
      out.writeInt(Player.roleItemIds.length);
      for (int i = 0; i < Player.roleItemIds.length; i++) {
        out.writeInt(Player.roleItemIds[i]);
      }
    } else {
      out.writeInt(0);
    }
    if (Player.tankItems != null) {
      out.writeInt(Player.tankItems.length);
      for (int i = 0; i < Player.tankItems.length; i++) {
        if (Player.tankItems[i] != null) {
          out.writeByte(1);
          out.writeByte(Player.tankItems[i].type);
          // Tank items use Item's tank-data hooks instead of writeTo.
          Player.tankItems[i].writeTankData(out);
        } else {
          out.writeByte(0);
        }
      }
    } else {
      out.writeInt(0);
    }

    out.writeInt(Player.selectedTankItem);

    if (Player.tankItemIds != null) {
      out.writeInt(Player.tankItemIds.length);
      for (int i = 0; i < Player.tankItemIds.length; i++) {
        out.writeInt(Player.tankItemIds[i]);
      }
    } else {
      out.writeInt(0);
    }
  }

  private static void loadItems(SaveStore in) throws IOException
  {
    int i;
    // Counts of 0 leave the previous arrays in place, while the selected indexes are read in every
    // case.
    if ((i = in.readInt()) != 0) {
      Player.roleItems = new Item[i];
      for (int j = 0; j < Player.roleItems.length; j++) {
        int k = in.readByte();
        if (k == 1) {
          // Type 0 builds a Consumable and type 1 an ItemAdvanced; the item then reads its own
          // fields.
          int typeCode = in.readByte();
          if (typeCode == 0)
            Player.roleItems[j] = new Consumable();
          else if (typeCode == 1) {
            Player.roleItems[j] = new ItemAdvanced();
          }
          Player.roleItems[j].readFrom(in);
        }
      }
    }
    Player.selectedRoleItem = in.readInt();

    if ((i = in.readInt()) != 0) {
      Player.roleItemIds = new int[i];
      for (int j = 0; j < Player.roleItemIds.length; j++) {
        Player.roleItemIds[j] = in.readInt();
      }
    }
    if ((i = in.readInt()) != 0) {
      Player.tankItems = new Item[i];
      for (int j = 0; j < Player.tankItems.length; j++) {
        int k = in.readByte();
        if (k == 1) {
          // Tank items use codes 2 and 3 for the same two classes and read through readTankData.
          int typeCode = in.readByte();
          if (typeCode == 2)
            Player.tankItems[j] = new Consumable();
          else if (typeCode == 3) {
            Player.tankItems[j] = new ItemAdvanced();
          }
          Player.tankItems[j].readTankData(in);
        }
      }
    }
    Player.selectedTankItem = in.readInt();
    if ((i = in.readInt()) != 0) {
      Player.tankItemIds = new int[i];
      for (int j = 0; j < Player.tankItemIds.length; j++)
        Player.tankItemIds[j] = in.readInt();
    }
  }

  /**
   * Lets a script pull the next value from store by name, which works while a load has store open,
   * such as during the map script's main in loadGame. On a read error the trace is printed and
   * nothing is pushed.
   */
  public final void callApi(GameHost host, String method)
  {
    System.out.println("rms callApi:" + method);

    if (method.equals("readUTF")) {
      try {
        host.pushString(store.readUTF());
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    else if (method.equals("readInt")) {
      try {
        host.pushInt(store.readInt());
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    else if (method.equals("readBoolean"))
      try {
        host.pushBoolean(store.readBoolean());
      } catch (Exception e) {
        e.printStackTrace();
      }
  }
}

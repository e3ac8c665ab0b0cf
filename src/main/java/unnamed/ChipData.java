/*
 * Loads chip rows from /data/chip.db and turns one chip's comma-separated effect lists into
 * changes on the static fields of SoldierStats, GeneralStats, GlobalStats and CoreStats.
 * loadChipData fills the shared name, description and cost tables and sizes the owned and applied
 * flag arrays to the row count. useChip then finds a chip by id, marks it owned and passes its
 * four effect columns to applyEffects. saveChipState and loadChipState write and read the stat
 * fields and the owned flags in one fixed order, and resetChipState zeroes the same stat fields.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;

/*
 * 芯片加载器。读取芯片数据库并应用芯片加成。
 */
public final class ChipData {
	/**
	 * Both font constants refer to the same small system font object from MainCanvas, so drawing
	 * with either gives identical metrics.
	 */
	public final static Font defaultFont=MainCanvas.smallFont;
	public final static Font font=defaultFont;
	public static byte[] purchaseData;
	public static int currentChipId;
	/**
	 * Matched against database column 0 in useChip, so it is a chip id and not a row index.
	 */
	private short chipId;
	/**
	 * This field and the three below hold columns 2 to 5 of the chip's row; each is a comma list,
	 * and the k-th entries of all four together describe one effect.
	 */
	private String effectValues;
	private String effectTypes;
	private String effectSubtypes;
	private String effectModes;
	/**
	 * Only its null state and its length are read here: the null test makes the columns load once,
	 * and the length sizes chipOwned and chipApplied.
	 */
	private static String[] chipNames;
	public static String[] chipDescriptions;
	/**
	 * One flag per database row, set to 1 when useChip runs for that row; saved and restored by
	 * saveChipState and loadChipState.
	 */
	public static byte[] chipOwned;
	/**
	 * Set to 1 only by the effects that change CoreStats (type 4 mode 2, type 5 mode 2, type 9),
	 * and not part of the saved state.
	 */
	public static byte[] chipApplied;
	public static int[] chipCosts;
	public static int chipCount;
	public String chipName;
	/**
	 * Cached database; useChip sets it back to null after reading its row, so every later useChip
	 * call loads the file again.
	 */
	private static Database db;
	public ChipData(short chipId) {
		this.chipId = chipId;
	}
	public static void loadChipData() {
		// The columns are read only on the first call; later calls only create flag arrays that
		// are still null, so an array restored by loadChipState is kept as it is.
		if (chipNames == null) {
			try{
				if(db==null)db = Database.load("/data/chip.db");
			}catch(Exception e){
				System.out.println("error is " + e.toString());
				e.printStackTrace();
			}
			chipNames = (String[])db.getColumn(1); // field 1 = chipName
			chipDescriptions = (String[])db.getColumn(6); // field 6 = desc
			// Unlike the string columns 1 and 6, column 7 is read as an int array.
			chipCosts = (int[])db.getColumn(7);
		}

		// Sizing to the row count makes index i in chipOwned, chipApplied, chipNames and the
		// database rows refer to the same chip.
		if (chipOwned == null) {
			chipOwned = new byte[chipNames.length];
		}
		if (chipApplied == null) {
			chipApplied = new byte[chipNames.length];
		}
	}

	/** Read database, select this chip, and apply its effects. */
	public final void useChip() {
		try{
			// Needed on every call after the first, because the previous useChip call cleared db.
			if(db==null)db = Database.load("/data/chip.db");
		}catch(Exception e){
			System.out.println("error is " + e.toString());
			e.printStackTrace();
		}
		// chip ids
		int[] chipIds = (int[])db.getColumn(0);
		short selectedIndex = 0;
		// Linear scan of the id column; if no row has this id, selectedIndex stays 0 and the first
		// row is marked owned and has its effects applied.
		for (short i = 0; i < chipIds.length; i++) {
			if (chipIds[i] == chipId) {
				selectedIndex = i;
				break;
			}
		}

		// The flag arrays can still be null if useChip runs before loadChipData, or after
		// loadChipState restored chipOwned as null.
		if (chipOwned == null || chipApplied == null) {
			loadChipData();
		}
		chipOwned[selectedIndex] = 1; // player owns this chip
		// Row fields are strings: index 1 is the name and indexes 2 to 5 are the parallel effect
		// lists.
		String[] row = db.getRow(selectedIndex);
		chipName = row[1];
		effectTypes = row[2];
		effectSubtypes = row[3];
		effectValues = row[4];
		effectModes = row[5];
		
		
		// Dropping the reference lets the database be collected between uses, at the cost of a
		// reload on the next call.
		db = null;
		applyEffects(effectTypes, effectSubtypes, effectValues, effectModes, selectedIndex);
	}

	/**
	 * Walks the lists by position k, so subtypes, values and modes need at least as many entries
	 * as types, and every entry must parse as a number; otherwise a runtime exception ends the
	 * loop with the earlier effects already applied. Example: types "1,4", subtypes "2,0", values
	 * "15,100", modes "0,2" add 15 to GeneralStats.attackPercent, then 100 to CoreStats.health,
	 * copy it to CoreStats.values[0], mark the chip applied and refresh. Type, subtype or mode
	 * values with no matching case change nothing.
	 */
	private static void applyEffects(String typeStr, String subtypeStr, String valueStr,String modeStr, int chipIndex) {
		String[] types = TextRenderer.split(typeStr, ',');
		String[] subtypes = TextRenderer.split(subtypeStr, ',');
		String[] values = TextRenderer.split(valueStr, ',');
		String[] modes = TextRenderer.split(modeStr, ',');
		for (int k = 0; k < types.length; k++) {
			byte effectSubtype = Byte.parseByte(subtypes[k]);
			byte effectMode = Byte.parseByte(modes[k]);
			short amount = Short.parseShort(values[k]);
			switch (Integer.parseInt(types[k])) {
				case 1: {
					switch (effectSubtype) {
						case 0: {
							// soldier
							if (effectMode == 0) {
								SoldierStats.attackPercent += amount;
							} else if (effectMode == 1) {
								SoldierStats.exAttackPercent += amount;
								System.out.println("Soldier.exAttackPercent =" + SoldierStats.exAttackPercent);
								break;
							}
							break;
						}
						case 2: {
							// general
							if (effectMode == 0) {
								GeneralStats.attackPercent += amount;
							} else if (effectMode == 1) {
								GeneralStats.exAttackPercent += amount;
							}
							break;
						}
						case 3: {
							if (effectMode == 0) {
								GeneralStats.hpBonus += amount;
							} else if (effectMode == 1) {
								GeneralStats.moveBonus += amount;
							}
							break;
						}
						case 4: {
							if (effectMode == 0) {
								GeneralStats.defenseBonus += amount;
							} else if (effectMode == 1) {
								GeneralStats.exDefense += amount;
							}
							break;
						}
					}
					break;
				}
				case 2: {
					// accuracy & evasion
					switch (effectSubtype) {
						case 0: {
							if (effectMode == 0) {
								SoldierStats.hitRate += amount;
							} else if (effectMode == 1) {
								SoldierStats.evasion += amount;
							}
							break;
						}
						case 1: {
							if (effectMode == 0) {
								GeneralStats.hitRate += amount;
							} else if (effectMode == 1) {
								GeneralStats.evasion += amount;
							}
							break;
						}
					}
					break;
				}
				case 3: {
					// attack & defense
					switch (effectSubtype) {
						case 0: {
							if (effectMode == 0) {
								SoldierStats.attack += amount;
							} else if (effectMode == 1) {
								SoldierStats.defense += amount;
							}
							break;
						}
						case 1: {
							if (effectMode == 0) {
								GeneralStats.attack += amount;
							} else if (effectMode == 1) {
								GeneralStats.defense += amount;
							}
							break;
						}
					}
					break;
				}
				case 4: {
					if (effectMode == 0) {
						GlobalStats.money += amount;
					} else if (effectMode == 1) {
						GlobalStats.gold += amount;
					} else if (effectMode == 2) {
						// Only the three CoreStats effects copy their new value into
						// CoreStats.values (slot 0 health, 3 energy, 2 level) and call
						// StateRefresher.refresh.
						CoreStats.health += amount;
						CoreStats.values[0] = CoreStats.health;
						chipApplied[chipIndex] = 1; // mark chip as applied
						StateRefresher.refresh();
						break;
					}
					break;
				}
				case 5: {
					// Mode 2 changes energy; every other mode, including 0 and 1, adds the amount
					// to food.
					if (effectMode == 2) {
						CoreStats.energy += (amount);
						CoreStats.values[3] = CoreStats.energy;
						chipApplied[chipIndex] = 1; // mark chip as applied
						StateRefresher.refresh();
						break;
					}
					GlobalStats.food += (amount);
					break;
				}
				case 6: {
					GlobalStats.wood += (amount);
					break;
				}
				case 7: {
					// Ammo
					if (effectMode == 0) {
						GlobalStats.ammo += (amount);
					} else if (effectMode == 1) {
						GlobalStats.fuel += (amount);
					}
					break;
				}
				case 8: {
					// Discounts ignore the mode column; the subtype alone picks soldiers (0) or
					// generals (1).
					switch (effectSubtype) {
						case 0: {
							SoldierStats.costDiscount += amount;
							break;
						}
						case 1: {
							GeneralStats.costDiscount += amount;
							break;
						}
					}
					break;
				}
				case 9: {
					// Level is assigned, not added, and the short is narrowed to a byte, so an
					// amount of 300 becomes 44.
					CoreStats.level = (byte) amount;
					CoreStats.values[2] = CoreStats.level;
					chipApplied[chipIndex] = 1; // mark chip as applied
					StateRefresher.refresh();
					break;
				}
				case 10: {
					SoldierStats.hpBonus += amount;
					break;
				}
				case 11: {
					GeneralStats.maxHp += amount;
					break;
				}

				case 12:
				case 13:
				case 14:
				case 15: {
					// Each of types 12 to 15 sets its own bit, using the type number as the shift:
					// type 13 sets 1 << 13 = 8192. A bit already set stays set.
					if ((GlobalStats.unlockFlags & (1 << Integer.parseInt(types[k]))) == 0) {
						GlobalStats.unlockFlags |= (1 << Integer.parseInt(types[k]));
					}
					break;
				}
				case 16: {

					// Only mode 0 has an effect, for either subtype.
					switch (effectSubtype) {
						case 0: {
							if (effectMode == 0) {
								SoldierStats.healBonus += amount;
							}
							break;
						}
						case 1: {
							if (effectMode == 0) {
								GeneralStats.healBonus += amount;
							}
							break;
						}

					}
					break;
				}
				case 17: {
					// The subtype picks fields with different names, SoldierStats.moveBonus or
					// GeneralStats.maxMoves, and the mode is ignored.
					switch (effectSubtype) {
						case 0: {
							SoldierStats.moveBonus += amount;
							break;
						}
						case 1: {
							GeneralStats.maxMoves += amount;
							break;
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * Writes, in order, 6 GlobalStats shorts and the unlock int, 10 SoldierStats shorts, 14
	 * GeneralStats shorts, then a byte that is 0 when chipOwned is null, or 1 followed by the
	 * array length and its bytes. loadChipState reads the same sequence, so a field added here
	 * must be added at the same position there. chipApplied and CoreStats are not written.
	 */
	public static void saveChipState(SaveStore out) throws IOException {
		// GlobalStats
		out.writeShort(GlobalStats.money);
		out.writeShort(GlobalStats.gold);
		out.writeShort(GlobalStats.food);
		out.writeShort(GlobalStats.wood);
		out.writeShort(GlobalStats.ammo);
		out.writeShort(GlobalStats.fuel);
		out.writeInt(GlobalStats.unlockFlags);

		// SoldierStats
		out.writeShort(SoldierStats.attack);
		out.writeShort(SoldierStats.defense);
		out.writeShort(SoldierStats.hitRate);
		out.writeShort(SoldierStats.evasion);
		out.writeShort(SoldierStats.healBonus);
		out.writeShort(SoldierStats.attackPercent);
		out.writeShort(SoldierStats.exAttackPercent);
		out.writeShort(SoldierStats.costDiscount);
		out.writeShort(SoldierStats.moveBonus);
		out.writeShort(SoldierStats.hpBonus);

		// GeneralStats
		out.writeShort(GeneralStats.attack);
		out.writeShort(GeneralStats.defense);
		out.writeShort(GeneralStats.hitRate);
		out.writeShort(GeneralStats.evasion);
		out.writeShort(GeneralStats.healBonus);
		out.writeShort(GeneralStats.attackPercent);
		out.writeShort(GeneralStats.exAttackPercent);
		out.writeShort(GeneralStats.hpBonus);
		out.writeShort(GeneralStats.moveBonus);
		out.writeShort(GeneralStats.defenseBonus);
		out.writeShort(GeneralStats.exDefense);
		out.writeShort(GeneralStats.costDiscount);
		out.writeShort(GeneralStats.maxMoves);
		out.writeShort(GeneralStats.maxHp);
		
		if(chipOwned==null){
			out.writeByte(0);
		}else{
			out.writeByte(1);
			out.writeInt(chipOwned.length);
			out.writeBytes(chipOwned);
		}
	}

	/**
	 * Must read exactly the sequence saveChipState wrote; a flag byte other than 1 leaves
	 * chipOwned null, and the next loadChipData call then creates a fresh all-zero array.
	 */
	public static void loadChipState(SaveStore in) throws IOException {
		// GlobalStats
		GlobalStats.money = in.readShort();
		GlobalStats.gold = in.readShort();
		GlobalStats.food = in.readShort();
		GlobalStats.wood = in.readShort();
		GlobalStats.ammo = in.readShort();
		GlobalStats.fuel = in.readShort();
		GlobalStats.unlockFlags = in.readInt();
		// SoldierStats
		SoldierStats.attack = in.readShort();
		SoldierStats.defense = in.readShort();
		SoldierStats.hitRate = in.readShort();
		SoldierStats.evasion = in.readShort();
		SoldierStats.healBonus = in.readShort();
		SoldierStats.attackPercent = in.readShort();
		SoldierStats.exAttackPercent = in.readShort();
		SoldierStats.costDiscount = in.readShort();
		SoldierStats.moveBonus = in.readShort();
		SoldierStats.hpBonus = in.readShort();

		// GeneralStats
		GeneralStats.attack = in.readShort();
		GeneralStats.defense = in.readShort();
		GeneralStats.hitRate = in.readShort();
		GeneralStats.evasion = in.readShort();
		GeneralStats.healBonus = in.readShort();
		GeneralStats.attackPercent = in.readShort();
		GeneralStats.exAttackPercent = in.readShort();
		GeneralStats.hpBonus = in.readShort();
		GeneralStats.moveBonus = in.readShort();
		GeneralStats.defenseBonus = in.readShort();
		GeneralStats.exDefense = in.readShort();
		GeneralStats.costDiscount = in.readShort();
		GeneralStats.maxMoves = in.readShort();
		GeneralStats.maxHp = in.readShort();

		if (in.readByte() == 1) {

			// The array takes the saved length, not the current database row count.
			chipOwned = new byte[in.readInt()];
			in.readFully(chipOwned);
		}else{
			chipOwned=null;
		}
	}

	/**
	 * Zeroes the same stat fields that saveChipState writes, but leaves chipOwned, chipApplied and
	 * CoreStats untouched.
	 */
	public static void resetChipState() {
		// Reset GlobalStats
		GlobalStats.money = 0;
		GlobalStats.gold = 0;
		GlobalStats.food = 0;
		GlobalStats.wood = 0;
		GlobalStats.ammo = 0;
		GlobalStats.fuel = 0;
		GlobalStats.unlockFlags = 0;

		// Reset SoldierStats
		SoldierStats.attack = 0;
		SoldierStats.defense = 0;
		SoldierStats.hitRate = 0;
		SoldierStats.evasion = 0;
		SoldierStats.healBonus = 0;
		SoldierStats.attackPercent = 0;
		SoldierStats.exAttackPercent = 0;
		SoldierStats.costDiscount = 0;
		SoldierStats.moveBonus = 0;
		SoldierStats.hpBonus = 0;

		// Reset GeneralStats
		GeneralStats.attack = 0;
		GeneralStats.defense = 0;
		GeneralStats.hitRate = 0;
		GeneralStats.evasion = 0;
		GeneralStats.healBonus = 0;
		GeneralStats.attackPercent = 0;
		GeneralStats.exAttackPercent = 0;
		GeneralStats.hpBonus = 0;
		GeneralStats.moveBonus = 0;
		GeneralStats.defenseBonus = 0;
		GeneralStats.exDefense = 0;
		GeneralStats.costDiscount = 0;
		GeneralStats.maxMoves = 0;
		GeneralStats.maxHp = 0;

	}
}

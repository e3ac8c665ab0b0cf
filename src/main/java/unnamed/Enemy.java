package unnamed;

/**
 * An enemy built from its row of /data/NPC.db: id, name, hp, attack, defense, speed, evasion,
 * flee chance (per thousand), attack delay, melee (1 or 0), sprite, image, gold, item drop id and
 * chance, equipment drop id and chance, and a comma list of skill ids. Each skill is its row of
 * /data/NPCSkill.db without the id: 0 usable, 1 chance of 10, 2 heals its own side, 3 area, 4
 * power percent, 5-6 unused, 7 animation.
 */
public final class Enemy {
    public static Database npcDb;
    public static Database npcSkillDb;

    public int id;
    public String name;
    public int hp;
    public int maxHp;
    public int attack;
    public int speed;
    public int fleeChance;
    public boolean dead;
    public boolean fled;
    public boolean guarded;
    public int status;
    public int burnTurns;
    public int poisonTurns;
    public int bleedTurns;
    public int shownValue;
    public int popupOffsetX;
    public int popupOffsetY;
    public short popupFrame;
    public boolean popupVisible;
    public boolean critical;
    public int skillIndex = -1;
    public int[][] skills;
    public int attackDelay;
    public int defense;
    public int evasion;
    public int x;
    public int y;
    public int fadeTimer;
    public boolean deathEffectPending;
    public int spriteIndex;
    public String spriteFile;
    public String imageFile;
    public int gold;
    public int[] itemDrop;
    public int[] equipDrop;
    private boolean melee;

    /**
     * The NPC tables must be loaded.
     */
    public Enemy(int id) {
        this.id = id;
        String[] row = findRow(npcDb, id);
        this.name = row[1];
        this.maxHp = Integer.parseInt(row[2]);
        this.hp = this.maxHp;
        this.attack = Integer.parseInt(row[3]);
        this.defense = Integer.parseInt(row[4]);
        this.speed = Integer.parseInt(row[5]);
        this.evasion = Integer.parseInt(row[6]);
        this.fleeChance = Integer.parseInt(row[7]);
        this.attackDelay = Integer.parseInt(row[8]);
        this.melee = row[9].equals("1");
        this.spriteFile = row[10];
        this.imageFile = row[11];
        this.gold = Integer.parseInt(row[12]);
        this.itemDrop = new int[]{Integer.parseInt(row[13]), Integer.parseInt(row[14])};
        this.equipDrop = new int[]{Integer.parseInt(row[15]), Integer.parseInt(row[16])};
        String[] skillIds = TextRenderer.split(row[17], ',');
        this.skills = new int[skillIds.length][];
        for (int i = 0; i < skillIds.length; i++) {
            String[] skill = findRow(npcSkillDb, Integer.parseInt(skillIds[i]));
            this.skills[i] = new int[skill.length - 1];
            for (int k = 1; k < skill.length; k++) {
                this.skills[i][k - 1] = Integer.parseInt(skill[k]);
            }
        }
    }

    private static String[] findRow(Database table, int id) {
        int[] ids = (int[]) table.getColumn(0);
        int row = 0;
        while (row < ids.length - 1 && ids[row] != id) {
            row++;
        }
        return table.getRow(row);
    }

    /**
     * Counters of statuses that are gone start again.
     */
    public void refreshStatus() {
        if ((this.status & 8) == 0) {
            this.burnTurns = 0;
        }
        if ((this.status & 2) == 0) {
            this.poisonTurns = 0;
        }
        if ((this.status & 4) == 0) {
            this.bleedTurns = 0;
        }
    }

    /**
     * Adds delta to hp, kept between 0 and maxHp, and shows it as a popup. At 0 the enemy is dead.
     */
    public void changeHp(int delta) {
        this.hp = Math.max(0, Math.min(this.maxHp, this.hp + delta));
        this.shownValue = delta;
        this.popupVisible = true;
        if (this.hp == 0 && !this.dead) {
            this.dead = true;
            this.deathEffectPending = true;
        }
    }

    public boolean isMelee() {
        return this.melee;
    }

    /**
     * The attack, scaled by the chosen skill's power percent, varied by up to a tenth.
     */
    public int attackPower() {
        int power = this.skillIndex == -1 ? this.attack : this.attack * this.skills[this.skillIndex][4] / 100;
        return power * Util.random(90, 110) / 100;
    }

    /**
     * The low 24 bits are the damage, of which the defense is taken off (at least 1 is left); the
     * top byte is a set of status bits to add.
     */
    public void takeDamage(int amount, boolean crit) {
        int effect = amount >>> 24;
        if (effect != 0) {
            this.status |= effect;
            refreshStatus();
        }
        this.critical = crit;
        changeHp(-Math.max(1, (amount & 0xFFFFFF) - this.defense));
    }
}

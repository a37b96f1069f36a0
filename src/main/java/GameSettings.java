public final class GameSettings {

    boolean soundEnabled;
    int score;
    int level;
    int bonus;
    int combo;
    int timer;
    int multiplier;
    int hits;
    int kills;
    int lives;
    int ammo;
    int shield;
    int energy;
    int ticks;
    int maxTicks;
    String title;

    public GameSettings(String title, int level, int score, int kills, int shield,
    	int timer, int ticks, int ammo, int energy, int combo, int lives,
    	int maxTicks, int hits, int multiplier, int bonus, boolean soundEnabled) {
        this.title = title;
        this.level = level;
        this.score = score;
        this.kills = kills;
        this.shield = shield;
        this.timer = timer;
        this.ticks = ticks;
        this.ammo = ammo;
        this.energy = energy;
        this.combo = combo;
        this.lives = lives;
        this.maxTicks = maxTicks;
        this.hits = hits;
        this.multiplier = multiplier;
        this.bonus = bonus;
        this.soundEnabled = soundEnabled;
    }

    public final void reset() {
        level = 5;
        score = 0;
        kills = 0;
        shield = 0;
        timer = 0;
        ticks = 0;
        ammo = 0;
        energy = 0;
        combo = 0;
        lives = 8;
        maxTicks = 24000;
        hits = 0;
        multiplier = 1;
        bonus = 0;
        soundEnabled = false;
    }
}

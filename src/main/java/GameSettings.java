/**
 * Holds one player's profile and career statistics as plain fields. The constructor fills them,
 * and reset returns them to starting values: most counters go to zero, but ballWeight becomes 5,
 * points 8, trainedPower 24000 and opponent 1, while name is left unchanged.
 */
public final class GameSettings {

    boolean onFire;
    int accuracy;
    int ballWeight;
    int trainingLoad;
    int games;
    int bestScore;
    int opponent;
    int character;
    int power;
    int points;
    int spares;
    int spin;
    int splits;
    int strikes;
    int trainedPower;
    String name;

    /**
     * Copies each argument into the field of the same name; no value is checked or clamped.
     */
    public GameSettings(String name, int ballWeight, int accuracy, int power, int spin,
    	int bestScore, int strikes, int spares, int splits, int games, int points,
    	int trainedPower, int character, int opponent, int trainingLoad, boolean onFire) {
        this.name = name;
        this.ballWeight = ballWeight;
        this.accuracy = accuracy;
        this.power = power;
        this.spin = spin;
        this.bestScore = bestScore;
        this.strikes = strikes;
        this.spares = spares;
        this.splits = splits;
        this.games = games;
        this.points = points;
        this.trainedPower = trainedPower;
        this.character = character;
        this.opponent = opponent;
        this.trainingLoad = trainingLoad;
        this.onFire = onFire;
    }

    public final void reset() {
        ballWeight = 5;
        accuracy = 0;
        power = 0;
        spin = 0;
        bestScore = 0;
        strikes = 0;
        spares = 0;
        splits = 0;
        games = 0;
        points = 8;
        trainedPower = 24000;
        character = 0;
        opponent = 1;
        trainingLoad = 0;
        onFire = false;
    }
}

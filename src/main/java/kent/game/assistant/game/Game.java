package kent.game.assistant.game;

/**
 * A game in the list: its name, its picture (a drawable id) and the package that starts it.
 */
public class Game {

    private String mName;
    private int mImage;
    private String mPackageName;

    public Game(String name, int image, String packageName) {
        mName = name;
        mImage = image;
        mPackageName = packageName;
    }

    public String getName() {
        return mName;
    }

    public int getImage() {
        return mImage;
    }

    public String getPackageName() {
        return mPackageName;
    }
}

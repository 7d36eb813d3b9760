/**
 * Area/actor script (cinematic): a list of commands run on the GameScreen.
 * Format: data/HIT_FORMAT.md (s16 opcode followed by s16 arguments, big-endian).
 */
public final class Hit {

    /** True once the last command has run. */
    public boolean finished;

    /** Script bytes. */
    private byte[] data;

    /** Read position in the script. */
    private int pos;

    /**
     * An empty script: finished is already true, so update returns at once until load supplies
     * data.
     */
    public Hit() {
        finished = true;
    }

    public Hit(byte[] script) {
        load(script);
    }

    /** Sets the script and starts it from the beginning. */
    public final void load(byte[] script) {
        // Rewinds even when the same array is loaded again, so a script can be replayed from its
        // start.
        data = script;
        pos = 0;
        finished = false;
    }

    /** Reads the next signed short of the script. */
    private int next() {
        // Two bytes, high first, sign-extended through the short cast: bytes 0xFF and 0xFB give
        // -5.
        int v = (short) (((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff));
        pos += 2;
        return v;
    }

    /** Runs commands until one that waits for the game, or the end of the script. */
    public final void update(GameScreen gs) {
        // Each call resumes at pos. Commands 1 to 8 return after starting their action, so the
        // game can play it out. The others fall through and run the next command in the same call.
        while (!finished) {
            // A missing script, or fewer than two bytes left, ends it; a trailing odd byte is
            // never read.
            if (data == null || pos + 2 > data.length) {
                finished = true;
                return;
            }
            Actor a;
            int op = next();
            switch (op) {
                case 1:
                    gs.slideIn();
                    return;
                case 2:
                    // The speaker is read before the text argument, since Java evaluates the
                    // call's arguments left to right.
                    int speaker = next();
                    gs.setDialogText(speaker, next());
                    GameScreen.setDialogState(GameScreen.STATE_OPEN);
                    return;
                case 3:
                    gs.slideOut();
                    return;
                case 4:
                    gs.expandPanel();
                    return;
                case 5:
                    gs.collapsePanel();
                    return;
                case 6:
                    gs.resetPanel();
                    return;
                case 7:
                    gs.showTitle();
                    return;
                case 8:
                    // Waits like the commands above, returning once the timer value is handed to
                    // the game.
                    GameScreen.setTimer(next());
                    return;
                case 9:
                    GameScreen.setCameraOnSwitch(next() != 0);
                    break;
                case 10:
                    // x is declared here and shared by later cases through the switch's scope;
                    // each of them assigns it before use.
                    int id = next();
                    int type = next();
                    int x = next();
                    gs.addActor(id, type, x, next());
                    break;
                case 11:
                    GameScreen.setCameraFocus(GameScreen.findActor(next()));
                    break;
                case 12:
                    // Both coordinates are read even when no actor matches, so the next command
                    // still starts on its opcode.
                    a = GameScreen.findActor(next());
                    x = next();
                    int y = next();
                    if (a != null) {
                        GameScreen.placeActor(a, x, y);
                    }
                    break;
                case 13:
                case 14:
                case 15:
                    // 13 sets health, 14 updates state and 15 sets the action, each with one
                    // value; the value is read even for an unknown actor.
                    a = GameScreen.findActor(next());
                    int v = next();
                    if (a != null) {
                        if (op == 13) {
                            GameScreen.setHealth(a, v);
                        } else if (op == 14) {
                            gs.updateState(a, v);
                        } else {
                            GameScreen.setAction(a, v);
                        }
                    }
                    break;
                case 16:
                    gs.setAction(next());
                    break;
                case 17:
                    gs.activate(next());
                    break;
                case 18:
                    int anim = next();
                    x = next();
                    GameScreen.addSprite(anim, x, next());
                    break;
                case 19:
                    GameScreen.removeSprite(next());
                    break;
                case 20:
                    int left = next();
                    int right = next();
                    int top = next();
                    int bottom = next();
                    // The four edges come first, then a fifth argument, in setViewport's order.
                    GameScreen.setViewport(left, right, top, bottom, next());
                    break;
                case 21:
                    GameScreen.restoreViewport();
                    break;
                case 22:
                    x = next();
                    GameScreen.flashScreen(x, next());
                    break;
                case 23:
                    gs.playMusic(next());
                    break;
                case 24:
                    GameScreen.stopMusic();
                    break;
                case 25:
                    // the level is finished: next level, demo end or results
                    gs.endLevel(true);
                    // Only commands 1 to 8, the default and the end of data stop the loop, so
                    // commands placed after 25 still run in this call.
                    break;
                default:
                    // An unknown opcode ends the script: how many arguments to skip is known only
                    // per case.
                    finished = true;
                    break;
            }
        }
    }
}

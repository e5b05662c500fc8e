package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Singleton clock, run on its own thread, with 3 ticks per step, 10 steps per tenth, 10 tenths
 * per day and 7 days per week. One tick per 800 ms sleep gives 300 ticks, or 240 s of counted
 * time, per day.
 */
public class GameTime implements Runnable {

    private final byte NTicksPerStep  = 3;
    private final byte NStepsPerTenth = 10;
    private final byte NTenthsPerDay  = 10;
    private final byte NDaysPerWeek   = 7;
    private final byte NWeeksPerCycle = 1;
    private final byte STARTNUM      = 0;
    private final byte START         = 4;
    private final short SLEEPTIME     = 800;

    private static GameTime instance = null;
    public static int timeOfDay = 0;

    private int weeks = 0;
    private int days = 0;
    private int tenths = 0;
    private int steps = 0;
    private int ticks = 0;

    private boolean paused = true;
    private boolean stopped = false;

    public final static GameTime getInstance() {
        if (instance == null) {
            instance = new GameTime();
        }
        return instance;
    }

    /**
     * The thread starts at once, but paused is initially true, so no time is counted until reset()
     * or resume().
     */
    private GameTime() {
        new Thread(this).start();
    }

    /**
     * Days 1 and 4 of the 0–6 week; isActiveDay below excludes these and day 0.
     */
    public boolean isSpecialDay() {
        if (days == 1 || days == 4) {
            return true;
        }
        return false;
    }

    //除第0、1、4天外返回true
    public boolean isActiveDay() {
        if (days != 1 && days != 4 && days != 0) {
            return true;
        }
        return false;
    }

    public boolean isDayZero() {
        if (days == 0) {
            return true;
        }
        return false;
    }

    public synchronized void reset() {
        ticks = 0;
        steps = 0;
        tenths = 0;
        days = 0;
        weeks = 0;
        timeOfDay = 0;
        paused = false;
        stopped = false;
    }

    public void resume() {
        paused = false;
    }

    public void pause() {
        paused = true;
    }

    private synchronized void advanceTick() {
        ticks++;
        if (ticks == NTicksPerStep) {
            ticks = 0;
            steps++;
            // timeOfDay counts steps, not raw ticks: it rises once per 3 ticks. Reaching 99 for
            // isDayOver takes 99 of the 100 steps in a day.
            timeOfDay++;
            if (steps == NStepsPerTenth) {
                steps = 0;
                tenths++;
                if (tenths == NTenthsPerDay) {
                    tenths = 0;
                    days++;
                    if (days == NDaysPerWeek) {
                        days = 0;
                        weeks++;
                    }
                }
            }
        }
    }

    public void run() {
        try {
            while (true) {
                Thread.sleep(SLEEPTIME);
                // Time advances only when not paused, no loading overlay is up, no message is
                // shown and sceneState is 3; otherwise the loop just sleeps again.
                if (paused || MainCanvas.loadingOverlay.isLoading() || !MainCanvas.messageBox.isEmpty() || MainCanvas.sceneState != 3) {
                    continue;
                }
                advanceTick();
                // stopped is checked only after a counted tick, so the thread ends on the first
                // tick counted after it is set.
                if (stopped) {
                    return;
                }
            }
        } catch (Exception e) {
            System.out.println("Time class error run");
        }
    }

    public int getDays() {
        return days;
    }

    // ── 存档 ──────────────────────────────────────────────────────

    public void save(DataOutputStream dos) {
        try {
            // The write order here must match load exactly: weeks, days, tenths, steps, ticks,
            // timeOfDay, six ints (24 bytes).
            dos.writeInt(weeks);
            dos.writeInt(days);
            dos.writeInt(tenths);
            dos.writeInt(steps);
            dos.writeInt(ticks);
            dos.writeInt(timeOfDay);
        } catch (IOException e) {
            System.out.println(e);
            System.out.println("Time save error");
        }
    }

    // ── 读档 ──────────────────────────────────────────────────────

    public static GameTime load(DataInputStream dis) {
        // Creates and starts the singleton if needed, then overwrites its fields in place. If a
        // read fails, fields read before it keep their new values and the rest keep their old
        // ones.
        getInstance();
        try {
            instance.weeks = dis.readInt();
            instance.days = dis.readInt();
            instance.tenths = dis.readInt();
            instance.steps = dis.readInt();
            instance.ticks = dis.readInt();
            timeOfDay = dis.readInt();
        } catch (IOException e) {
            System.out.println(e);
            System.out.println("Time read error");
        }
        return instance;
    }

    // timeOfDay 是否达到 99
    public boolean isDayOver() {
        if (timeOfDay >= 99) {
            return true;
        }
        return false;
    }

    // 进入下一天
    public synchronized void nextDay() {
        // Drops the current day's progress, including timeOfDay, then wraps days at 7 as
        // advanceTick does.
        timeOfDay = 0;
        ticks = 0;
        steps = 0;
        tenths = 0;
        days++;
        if (days == NDaysPerWeek) {
            days = 0;
            weeks++;
        }
    }
}

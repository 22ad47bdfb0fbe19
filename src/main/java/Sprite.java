/**
 * Abstract base for game objects that are stepped by update and rendered by draw once per tick. It
 * holds public mutable fields that subclasses and other classes read and write directly: the
 * numeric state, the frame index into frames, per-frame dx and dy tables, position and size as
 * shorts, hit points, energy, damage and facing. The byte constants give names to the state values
 * 1 through 26.
 */
public abstract class Sprite
{
    public static final byte STAND = 1;
    public static final byte WALK = 2;
    public static final byte RUN = 3;
    public static final byte CROUCH = 4;
    public static final byte JUMP = 5;
    public static final byte FALL = 6;
    public static final byte LAND = 7;
    public static final byte TURN = 8;
    public static final byte SLIDE = 9;
    public static final byte ATTACK = 10;
    public static final byte HURT = 11;
    public static final byte DIE = 12;
    public static final byte SPAWN = 13;
    public static final byte SHOOT = 14;
    public static final byte CHARGE = 15;
    public static final byte SWING = 16;
    public static final byte BLOCK = 17;
    public static final byte THROW = 18;
    public static final byte CLIMB = 19;
    public static final byte DASH = 20;
    public static final byte ROLL = 21;
    public static final byte GUARD = 22;
    public static final byte KNOCKBACK = 23;
    public static final byte STUN = 24;
    public static final byte TAUNT = 25;
    public static final byte DEATH = 26;
    public byte state;
    public short x;
    public short y;
    public short width;
    public short height;
    public short hitPoints;
    public short energy;
    public short maxHitPoints;
    public short maxEnergy;
    public short damage;
    public short health;
    public short homeX;
    public short range;
    public short accel;
    public boolean mirrored;
    public byte direction;
    public byte frame;
    public byte[] frames;
    public byte[] dxTable;
    public byte[] dyTable;
    public short gravity;
    public short bounce;
    public byte flags;
    
    public abstract void update();
    
    public abstract void draw();
}

/*
 * Static services for a game: fixed-size object pools, 16.16 fixed-point math, timing and random
 * numbers, queued sound playback through an MMAPI Player, resource loading from packed "/<n>.v"
 * files, PNG assembly from separately stored header bytes, image and frame-data caches,
 * RecordStore persistence and key-code mapping. initialize must run first, because it fills the
 * pools, fixes the start time that elapsedMillis measures from, and starts the worker thread. That
 * thread drains the sound queue every 10 ms, while playSound and queueStop only add requests to
 * it. The loaders share resourceBuffer, cachedChunkIndex and resourceSize, so an entry's length
 * must be read through resourceLength before the next open overwrites it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The one instance exists only so it can be registered as the Player listener; every other member
 * is static.
 */
public final class ResourceManager implements PlayerListener
{
	/**
	 * Created by initialize and passed to addPlayerListener, so END_OF_MEDIA events from every
	 * player reach playerUpdate.
	 */
	private static ResourceManager    instance;
    private static Vec3[]             vectorPool = new Vec3[10];
    private static PoolItem[]         itemPool = new PoolItem[10];
    private static Rect[]             rectPool = new Rect[10];
    /**
     * Each top is the number of free entries, so 10 means all are free; acquire pre-decrements it
     * and release post-increments it.
     */
    private static int                vectorPoolTop = 10;
    private static int                itemPoolTop = 10;
    private static int                rectPoolTop = 10;
    private static long   	          startTime;
    private static Random             random = new Random(System.currentTimeMillis());
    /**
     * Indexed by the format value stored per slot in soundFormats.
     */
    private static final String[]     mimeTypes = { "audio/midi", "audio/x-wav", "audio/mpeg", "audio/vnd.qcelp", "audio/amr", "", "" };
    private static boolean            soundEnabled;
    /**
     * One byte array per sound slot 0..31; null means the slot is not loaded.
     */
    private static byte[][]           soundData;
    private static int[]              soundFormats;
    private static Player             player;
    /**
     * 0 means idle and 1 means a started player; startPlayer does nothing unless it is 0, and
     * playerUpdate sets it back to 0 after the last loop.
     */
    private static int                playState;
    private static int                currentSound;
    /**
     * Decremented by playerUpdate on each END_OF_MEDIA event; -1 never reaches the zero test, so
     * an endless sound stays marked as playing.
     */
    private static int                loopsRemaining;
    /**
     * queueSlots and queueLoops form a parallel FIFO of at most 10 requests; slot -1 is a stop
     * request.
     */
    private static int[]              queueSlots;
    private static int[]              queueLoops;
    private static int                queueCount;
    private static Thread             workerThread;
    private static Hashtable          imageCache = new Hashtable();
    private static Hashtable          spriteCache = new Hashtable();
    /**
     * 33 bytes is the 8-byte PNG signature plus a whole IHDR chunk (4 length, 4 type, 13 data, 4
     * CRC).
     */
    private static byte[]             headerBuffer = new byte[33];
    /**
     * Holds the header chunk bytes read from the header stream; the length -1 case reads up to all
     * 780 bytes.
     */
    private static byte[]             chunkBuffer = new byte[780];
    /**
     * Holds the pack file named by cachedChunkIndex, filled by a single read of at most its
     * length.
     */
    public static byte[]                resourceBuffer;
    /**
     * -1 means no pack is cached; it is reset whenever resourceBuffer is reallocated, so the next
     * lookup rereads the file.
     */
    private static int                cachedChunkIndex = -1;
    /**
     * Byte length of the last entry located by openResource or readChunkOffset, returned by
     * resourceLength.
     */
    private static int                resourceSize;
    /**
     * Receives the header resource in loadImageWithHeader, so a header entry longer than 1024
     * bytes does not fit.
     */
    private static byte[]             imageBuffer = new byte[1024];
    /**
     * Target buffer for buildCombinedImage and sized by resizeCombinedBuffer; it must hold the
     * signature, the header and all copied chunks.
     */
    public static byte[]                combinedBuffer;
    /**
     * Sum of all unpaused frame steps, in milliseconds.
     */
    public static int 				  totalDelta = 0;
    public static int 				  frameDelta;
    /**
     * Millisecond reading from elapsedMillis at the last updateDelta.
     */
    public static int				  lastElapsed;
    public static boolean			  paused;
    private static int[]              keyTable = new int[128];
    
	public ResourceManager()
	{
	}
		
	/**
	 * At most 10 items of a kind may be out at once, because an 11th acquire indexes -1 and throws
	 * ArrayIndexOutOfBoundsException. Releases are pushed back last in, first out.
	 */
	public final static PoolItem acquireItem() { return itemPool[--itemPoolTop]; }
	public final static void releaseItem(PoolItem item) { itemPool[itemPoolTop++] = item; }
    public final static Vec3 acquireVector() { return vectorPool[--vectorPoolTop]; }
    /**
     * Sets the entry at the new top, then returns that same entry.
     */
    public final static Vec3 acquireVector3(int x, int y, int z) { vectorPool[--vectorPoolTop].set(x, y, z); return vectorPool[vectorPoolTop]; }
    public final static void releaseVector(Vec3 vec) { vectorPool[vectorPoolTop++] = vec; }
    /**
     * Moves the top without storing anything. Acquire never clears the slot it pops, so after two
     * acquires (top 8) a call with 2 makes both vectors free again (top 10).
     */
    public final static void adjustVectorPool(int count) { vectorPoolTop += count; }
    public final static Rect acquireRect() { return rectPool[--rectPoolTop]; }
    public final static Rect acquireRect4(int x, int y, int width, int height) { rectPool[--rectPoolTop].setBounds(x, y, width, height); return rectPool[rectPoolTop]; }
    public final static void releaseRect(Rect rect) { rectPool[rectPoolTop++] = rect; }
    public final static void adjustRectPool(int count) { rectPoolTop += count; }
		
	/**
	 * Must be called before any pool, timer or sound method, since those read the arrays, start
	 * time and worker state created here.
	 */
	public final static void initialize()
    {
		instance = new ResourceManager();
		Runtime.getRuntime();

        for(int i = 0; i < 10; i++)
            vectorPool[i] = new Vec3();

        for(int i = 0; i < 10; i++)
            itemPool[i] = new PoolItem();

        for(int i = 0; i < 10; i++)
            rectPool[i] = new Rect();

		startTime = System.currentTimeMillis();
		initResources();
		ResourceManager.initKeyTable();
    }	
		
	/**
	 * An interrupt is swallowed, so the sleep can end early without notice.
	 */
	public final static void pause(long millis)
		{
			try
			{
				Thread.sleep(millis);
			}
			catch(InterruptedException ex) { }
		}
		
		/**
		 * A null stream is ignored and any close failure is swallowed; the OutputStream overload
		 * below behaves the same.
		 */
		public static final void closeQuietly(InputStream stream)
		{
			try
			{
				if(stream == null)
					return;
				stream.close();
			}
			catch(Exception ex) { }
		}
		
		public static final void closeQuietly(OutputStream stream)
		{
			try
			{
				if(stream == null)
					return;
				stream.close();
			}
			catch(Exception ex) { }
		}
		
		/**
		 * 0x1234 becomes 0x3412; the sign-extended bits from s >> 8 are masked off by & 0xff.
		 */
		public static final short swapBytes(short s)
		{
			return (short)((s & 0xff) << 8 | s >> 8 & 0xff);
		}
		
		/**
		 * The lower bound min is tested first, so when min > max the result is min for any value
		 * at or below min.
		 */
		public static final int clamp(int value, int min, int max)
		{
			if(value <= min)
				return min;
			if(value >= max)
				return max;
			else
				return value;
		}
		
		/**
		 * Returns the integer part rounded toward zero, so 2.5 gives 2 and -2.5 gives -2.
		 */
		public static final int fixedToInt(int i)
		{
			return fixedTruncate(i);
		}
		
		/**
		 * Negative values with a fraction add one to the arithmetic shift, e.g. -1.5 (-98304)
		 * gives -2 + 1 = -1, while -1.0 stays -1.
		 */
		public static final int fixedTruncate(int i)
		{
			if(i >= 0 || (i & 0xffff) == 0)
				return i >> 16;
			else
				return (i >> 16) + 1;
		}
		
		public static final int intToFixed(int i)
		{
			// 3 becomes 196608 (3.0); inputs outside -32768..32767 lose their high bits.
			return i << 16;
		}
		
		public static final int fixedMul(int i, int j)
		{
			// The 64-bit product keeps the 32 fraction bits until the shift, so 1.5 (98304) times
			// 2.0 (131072) gives 196608 (3.0).
			return (int)((long)i * j >> 16);
		}
		
		public static final int fixedDiv(int i, int j)
		{
			// The dividend is widened before the shift, so 1.0 / 2.0 gives (65536 << 16) / 131072
			// = 32768 (0.5); j = 0 throws ArithmeticException.
			return (int)(((long)i << 16) / j);
		}
		
		/**
		 * Newton's method with a fixed 8 steps, starting from (i + 1.0) / 2, since + binds tighter
		 * than >>. For 4.0 the guesses run 2.5, about 2.05, then settle at 131072 (2.0).
		 */
		public static final int fixedSqrt(int i)
		{
			int j = i + 65536 >> 1;
			for(int k = 0; k < 8; k++)
				j = j + fixedDiv(i, j) >> 1;
	
			return j;
		}
		
		public static final int fixedReciprocal(int i)
		{
			// 2.0 (131072) gives 32768 (0.5); zero throws, as in fixedDiv.
			return fixedDiv(65536, i);
		}
		
		// Angle in 16.16 fixed point, 411775 being 2*pi; polynomial approximation.
		public static final int fixedSin(int i)
		{
			// These two loops bring the angle into 0..411774, one period per step, so large angles
			// cost one step per period.
			for(; i < 0; i += 411775);
			for(; i >= 411775; i -= 411775);
			int sign = 1;
			// 102944 and 205887 are a quarter and a half of the stated 2*pi. The second quarter is
			// mirrored to pi - i, which leaves i below 102944, so the later tests cannot match it.
			if(i >= 102944 && i < 205887)
				i = 205887 - i;
			// The third quarter is shifted back by pi and the sign flipped.
			if(i >= 205887 && i < 308831)
			{
				i -= 205887;
				sign = -1;
			}
			// The fourth quarter is mirrored to 2*pi - i with a negative sign, so every case ends
			// with i in the first quarter.
			if(i >= 308831)
			{
				i = 411775 - i;
				sign = -1;
			}
			// The odd polynomial is evaluated in Horner form on x squared, ((-13 x^2 + 546) x^2 -
			// 10923) x^2 + 65536, and then multiplied by x; an angle of 0 gives 0.
			int l = fixedMul(i, i);
			int k2 = fixedMul(-13, l);
			k2 += 546;
			int i2 = fixedMul(k2, l);
			i2 -= 10923;
			k2 = fixedMul(i2, l) + 65536;
			return sign * fixedMul(k2, i);
		}
		
		public static final int dotProduct(Vec3 vec, Vec3 vec2)
		{
			// Each product is shifted on its own, so each term drops its fraction bits before the
			// sum.
			return fixedMul(vec.x, vec2.x) + fixedMul(vec.y, vec2.y) + fixedMul(vec.z, vec2.z);
		}
		
		/**
		 * Returns the 16.16 length. The squared length is formed in 64 bits and scaled back to
		 * 16.16, then Newton's method on lengthSq << 16 yields a 16.16 root. For (3.0, 4.0, 0)
		 * lengthSq is 1638400 (25.0), the first guess is 13.0, and eight steps reach 327680 (5.0).
		 */
		public static final int vectorLength(int x, int y, int z)
		{
			long lengthSq;
			long root = (lengthSq = ((long)x * x + (long)y * y + (long)z * z) >> 16) + 65536L >> 1;
			long scaledSq = lengthSq << 16;
			for(int i1 = 0; i1 < 8; i1++)
				root = root + scaledSq / root >> 1;
	
			return (int)root;
		}
		
		public static final long squaredLength2(int i, int j)
		{
			return squaredLength3(i, j, 0);
		}
		
		public static final long squaredLength3(int i, int j, int k)
		{
			long l1 = i;
			long l2 = j;
			long l3 = k;
			// Returns the squared length still in 16.16, as a long, so (3.0, 4.0, 0) gives 1638400
			// (25.0).
			return (l1 * l1 + l2 * l2 + l3 * l3) >> 16;
		}
		
		public static final int elapsedMillis()
		{
			// Milliseconds since initialize, cut to int.
			return (int)(System.currentTimeMillis() - startTime);
		}
		
		public static final int randomBelow(int i)
		{
			int nextInt = random.nextInt();
			// The sign of the draw is dropped before the modulus, so for i = 6 a draw of -13 gives
			// 13 % 6 = 1; i = 0 throws ArithmeticException.
			return nextInt < 0 ? -nextInt % i : nextInt % i;
		}
	
		public static final void setRandomSeed(int i)
		{
			random.setSeed(i);
		}
		
		/**
		 * slot is the sound slot (0..31), format the index into mimeTypes and loops the
		 * loop count (-1 repeats indefinitely). When sound is off, nothing is loaded or queued.
		 */
		public static final void playSound(int slot, int resourceId, int format, int loops) throws IOException
		{
			if(!soundEnabled)
				return;
			if(!isSoundLoaded(slot))
				loadSound(resourceId, slot, format);
			enqueueSound(slot, loops);
		}
		
		/**
		 * Resets the sound tables and queue and starts the worker thread. The thread never leaves
		 * its loop, so each call starts another polling thread.
		 */
		public static final void initResources()
		{
			soundData = new byte[32][];
			soundFormats = new int[32];
			playState = 0;
			currentSound = -1;
			loopsRemaining = 0;
			queueSlots = new int[10];
			queueLoops = new int[10];

			for(int i = 0; i < 10; i++)
			{
				queueSlots[i] = -1;
				queueLoops[i] = 0;
			}
	
			queueCount = 0;
			workerThread = new Thread() {
				public final void run()
				{
					do
					{
						// Each pass handles at most one queued request, then sleeps 10 ms.
						ResourceManager.tickQueueNow();
						ResourceManager.pause(10L);
					} while(true);
				} }
			;
			workerThread.start();
		}
		
		/**
		 * Only the head of the queue is played, keeping requests in FIFO order.
		 */
		private static void tickQueue()
		{
			if(queueCount > 0)
				playQueuedAt(0);
		}
		
		private static void playQueuedAt(int i)
		{
			if(queueCount <= i)
				return;
			// The request is played before it is removed, so a full queue stays full while the
			// player starts.
			playLoop(queueSlots[i], queueLoops[i]);
			queueSlots[i] = -1;
			// Shifting the later entries down makes the next request the new head.
			removeQueued(i);
		}
		
		public void playerUpdate(Player p, String event, Object data)
		{
			// Compared by reference with the MMAPI constant. Traced with loops = 2: two events
			// count loopsRemaining down to 0, and the next one marks the player idle.
			if(event == PlayerListener.END_OF_MEDIA)
			{
				if(loopsRemaining == 0)
				{
					playState = 0;
				} else
				if(loopsRemaining > 0)
					loopsRemaining--;
			}
		}
			
		/**
		 * Loads a sound only into a free slot 0..31 and never replaces a loaded one. It returns
		 * false for a bad or occupied slot or on an IOException while reading.
		 */
		public static final boolean loadSound(int resourceId, int slot, int format) throws IOException
		{
			StringBuffer sb = new StringBuffer(" vUtility.LoadSound begin iResource ");
			sb.append(resourceId);
			sb.append(" iSound ");
			sb.append(slot);
			sb.append(" format ");
			sb.append(format);
			sb.toString();
			if(slot >= 0 && slot < 32 && soundData[slot] == null)
				try
				{
					soundData[slot] = readResource(resourceId);
					soundFormats[slot] = format;
					return true;
				}
				catch(IOException ex)
				{
					return false;
				}
			else
				return false;
		}
	
		public static final boolean isSoundLoaded(int slot)
		{
			// slot must be 0..31.
			if(soundData[slot] != null)
				return true;
			else
				return false;
		}
			
		/**
		 * Creates and realizes a player for the slot but does not start it; playLoop sets the loop
		 * count and starts it. It does nothing when the slot is already current or playState is
		 * not 0.
		 */
		public static final void startPlayer(int slot)
		{
			if(currentSound == slot || playState != 0)
				return;
			try
			{
				if(player != null)
				{
					// Only one Player is kept, so the previous one is closed before its
					// replacement is made.
					player.close();
					player = null;
				}
			}
			catch(Exception ex) { }
			ByteArrayInputStream stream = null;
			try
			{
				stream = new ByteArrayInputStream(soundData[slot]);
				// The slot's stored format picks the MIME type from mimeTypes.
				player = Manager.createPlayer(stream, mimeTypes[soundFormats[slot]]);
				player.addPlayerListener(instance);
				player.realize();
				currentSound = slot;
			}
			catch(Exception ex)
			{
				// On any failure the state returns to idle with no player, so a later request can
				// try again.
				currentSound = -1;
				playState = 0;
				if(player != null)
				{
					player.close();
					player = null;
				}
			}
			finally
			{
				// The stream is closed once realize has finished with it.
				closeQuietly(stream);
			}
		}
			
		/**
		 * Synchronized with enqueueSound so a shift and an append never interleave. Removing index
		 * 0 from 3 entries drops the count to 2 and moves entries 1 and 2 down to 0 and 1.
		 */
		public static final synchronized void removeQueued(int i)
		{
			if(queueCount == 0)
				return;
			for(queueCount--; i < queueCount; i++)
			{
            	queueSlots[i] = queueSlots[i + 1];
         		queueLoops[i] = queueLoops[i + 1];
         	}
      	}

		
		/**
		 * When 10 requests are waiting, a new one is dropped without notice. The caller then
		 * sleeps 100 ms while still holding the class lock, so removeQueued waits during that time
		 * too.
		 */
		public static final synchronized void enqueueSound(int slot, int loops)
		{
			if(queueCount == 10)
				return;
			queueSlots[queueCount] = slot;
			queueLoops[queueCount] = loops;
			queueCount++;
			pause(100L);
		}
		
		/**
		 * Runs on the worker thread. Slot -1 stops and drops the player, a different slot gets a
		 * fresh player, and the current slot is stopped and rewound to replay.
		 */
		private static void playLoop(int slot, int loops)
		{
			if(!soundEnabled)
				return;
			if(slot == -1)
			{
				currentSound = -1;
				playState = 0;
				if(player != null)
					player.close();
				player = null;
				return;
			}
			// Requests for an empty slot are ignored, leaving any current sound playing.
			if(soundData[slot] == null)
				return;
			if(currentSound != slot)
			{
				// Both are cleared first because startPlayer returns early when the slot is
				// current or the state is not 0.
				currentSound = -1;
				playState = 0;
				startPlayer(slot);
			} else
			{
				try
				{
					player.stop();
				}
				catch(Exception ex) { }
				try
				{
					player.setMediaTime(0L);
				}
				catch(Exception ex)
				{
					// If rewinding to 0 fails, a media time of 1 is tried next.
					try
					{
						player.setMediaTime(1L);
					}
					catch(Exception ex2) { }
				}
			}
			try
			{
				loopsRemaining = loops;
				// loops is the number of repeats after the first play, so 0 becomes
				// setLoopCount(1), which plays once. This also avoids 0, which MMAPI rejects. -1
				// passes through as endless looping.
				if(loops != -1)
					loops++;
				player.setLoopCount(loops);
				player.start();
				playState = 1;
				return;
			}
			catch(Exception ex)
			{
				currentSound = -1;
				playState = 0;
			}
			// Reached only after an exception, since the success path returns.
			if(player != null)
			{
				player.close();
				player = null;
			}
		}
			
		/**
		 * Queued like a sound, so the stop runs on the worker thread in order after earlier
		 * requests; the loop count is not used.
		 */
		public static final void queueStop()
		{
			enqueueSound(-1, -1);
		}
	
		/**
		 * Stops at once on the calling thread, skipping the queue; the state is reset even when
		 * close fails.
		 */
		public static final void stopPlayer()
		{
			try
			{
				if(player != null)
					player.close();
			}
			catch(Exception ex) { }
			finally
			{
				currentSound = -1;
				playState = 0;
				player = null;
			}
		}
		
		/**
		 * Frees every slot, so the next playSound reads its resource again; queued requests stay
		 * in the queue.
		 */
		public static final void clearSounds()
		{
			stopPlayer();
			for(int i = 0; i < 32; i++)
				soundData[i] = null;
	
		}
	
		public static final void setSoundEnabled(boolean enabled)
		{
			// The stop is queued while soundEnabled is still true. Because playLoop ignores every
			// request once the flag is false, the worker must reach the stop during enqueueSound's
			// 100 ms sleep, and it polls every 10 ms.
			if(!enabled)
				queueStop();
			soundEnabled = enabled;
		}
		
		/**
		 * The tables are dropped before collecting so cached images become unreachable, then empty
		 * tables replace them.
		 */
		public static final void clearCaches()
		{
			spriteCache = null;
			imageCache = null;
			System.gc();
			System.gc();
			spriteCache = new Hashtable();
			imageCache = new Hashtable();
		}
		
		public static final void resizeResourceBuffer(int i)
		{
			// 0 frees the buffer. A new size reallocates it, and the same size keeps the buffer
			// and its cached pack.
			if(i == 0)
			{
				resourceBuffer = null;
				cachedChunkIndex = -1;
				return;
			}
			if(resourceBuffer == null || i != resourceBuffer.length)
			{
				resourceBuffer = new byte[i];
				cachedChunkIndex = -1;
			}
		}
		
		public static final void resizeCombinedBuffer(int i)
		{
			// A new array is made even for the same size, so old contents are never kept.
			if(i > 0)
				combinedBuffer = new byte[i];
			else
				combinedBuffer = null;
		}
		
		// Resource id: high bits select the "/<n>.v" pack file, low 8 bits the entry in its offset table.
		public static final DataInputStream openResource(int resourceId) throws IOException
		{
			InputStream fileStream = null;
			DataInputStream dataStream = null;
			ByteArrayInputStream byteStream = null;
			// Resource id 0x0203 selects pack "/2.v" and entry 3.
			int packIndex = resourceId >> 8;
			int entryIndex;
			try
			{
				if(packIndex != cachedChunkIndex)
				{
					StringBuffer sb = new StringBuffer("/");
					sb.append(packIndex);
					sb.append(".v");
					String s = sb.toString();
	
					try
					{
						(fileStream = s.getClass().getResourceAsStream(s)).read(resourceBuffer);
					}
					finally
					{
						closeQuietly(fileStream);
					}
					cachedChunkIndex = packIndex;
				}
				byteStream = new ByteArrayInputStream(resourceBuffer);
				// Pack layout: an int entry count, an int end offset, then one int start offset
				// per entry, all measured from the start of the pack.
				int entryCount = (dataStream = new DataInputStream(byteStream)).readInt();
				entryIndex = resourceId & 0xff;
				int endOffset = dataStream.readInt();
				int startOffset = 0;
				int nextOffset = 0;
				// Every offset is read, so the stream ends at the close of the table whichever
				// entry is wanted.
				for(int entry = 0; entry < entryCount; entry++)
				{
					int offset = dataStream.readInt();
					if(entry == entryIndex)
						startOffset = offset;
					else
					if(entry == entryIndex + 1)
						nextOffset = offset;
				}
	
				// The last entry has no following offset, so the end offset bounds it. With
				// offsets 20, 50, 90 and end 130, entry 1 is 40 bytes and entry 2 is 130 - 90 =
				// 40.
				if(nextOffset == 0)
					nextOffset = endOffset;
				resourceSize = nextOffset - startOffset;
				int gap;
				// The table ends at 8 + 4 * entryCount; skipping the gap puts the stream at the
				// entry start, 30 bytes on for entry 1 in the example above.
				if((gap = startOffset - (8 + 4 * entryCount)) > 0)
					dataStream.skipBytes(gap);
				return dataStream;
			}
			finally
			{
				// Closing a ByteArrayInputStream has no effect, so the returned stream can still
				// be read.
				closeQuietly(byteStream);
			}
		}
			
		public static final byte[] readResource(int i) throws IOException
		{
			DataInputStream stream = null;
			byte data[] = null;
			try
			{
				stream = openResource(i);
				// The size must be read straight after openResource, before any other lookup
				// replaces resourceSize.
				data = new byte[resourceLength()];
				stream.read(data);
			}
			finally
			{
				closeQuietly(stream);
			}
			return data;
		}
		
		public static final int resourceLength()
		{
			return resourceSize;
		}
			
		public static final Sprite loadSprite(int imageId, int headerId, int frameDataId, boolean useCache) throws IOException
		{
			Image image;
			// -1 for headerId means no separate header resource, and -1 for frameDataId means no frame data.
			if(headerId != -1)
				image = loadImageWithHeader(imageId, headerId, useCache);
			else
				image = loadImage(imageId, useCache);
			if(frameDataId != -1)
			{
				FrameData frameData = loadSpriteData(frameDataId, useCache);
				return new Sprite(image, frameData);
			} else
			{
				return new Sprite(image, null);
			}
		}
		
		/**
		 * Cached by resource id only when useCache is set; FrameData reads from the stream already
		 * placed at the entry.
		 */
		public static final FrameData loadSpriteData(int i, boolean useCache) throws IOException
		{
			Integer key = null;
			FrameData frameData = null;
			if(useCache)
			{
				key = new Integer(i);
				frameData = (FrameData)spriteCache.get(key);
			}
			if(frameData == null)
			{
				DataInputStream stream = null;
				try
				{
					stream = openResource(i);
					frameData = new FrameData(stream);
				}
				finally
				{
					closeQuietly(stream);
				}
				if(useCache)
					spriteCache.put(key, frameData);
			}
			return frameData;
		}
		
		public static final Image loadImage(int i, boolean useCache) throws IOException
		{
			// Collecting before decoding frees memory for the new image.
			System.gc();
			System.gc();
			Integer key = null;
			Image image = null;
			if(useCache)
			{
				key = new Integer(i);
				image = (Image)imageCache.get(key);
			}
			if(image == null)
			{
				byte data[];
				// Cached under the plain resource id, in the table that the header and combined
				// loaders also use.
				if((image = Image.createImage(data = readResource(i), 0, data.length)) != null && useCache)
					imageCache.put(key, image);
			}
			return image;
		}
		
		public static final Image loadImageWithHeader(int i, int j, boolean useCache) throws IOException
		{
			System.gc();
			System.gc();
			Integer key = null;
			Image image = null;
			if(useCache)
			{
				// The header id sits in the high 16 bits, so header 5 with image 7 gives the key
				// 327687.
				key = new Integer(j << 16 | i);
				image = (Image)imageCache.get(key);
			}
			if(image == null)
			{
				DataInputStream imageStream = null;
				DataInputStream headerStream = null;
				ByteArrayInputStream headerBytes = null;
				
				try
				{
					headerStream = openResource(j);
					// The header length is kept here because opening the image resource below
					// overwrites resourceSize.
					int l = resourceLength();
					headerStream.read(imageBuffer, 0, l);
					closeQuietly(headerStream);
					headerStream = null;
					// The header bytes are wrapped again so buildImage can read them from
					// imageBuffer after the pack stream is closed.
					headerBytes = new ByteArrayInputStream(imageBuffer);
					headerStream = new DataInputStream(headerBytes);
					image = buildImage(imageStream = openResource(i), headerStream, l);
				}
				finally
				{
					closeQuietly(imageStream);
					closeQuietly(headerStream);
					closeQuietly(headerBytes);
				}
				if(image != null && useCache)
					imageCache.put(key, image);
			}
			return image;
		}
		
		public static final Image buildImage(DataInputStream imageStream, DataInputStream headerStream, int i) throws IOException
		{
			// Passes null header data, so the header bytes come from headerStream with i as their
			// length.
			return buildImage(imageStream, headerStream, null, i);
		}
		
		// Copies the 33-byte PNG start, inserts the header chunk data, then copies chunks up to IEND, dropping PLTE.
		private static final Image buildImage(DataInputStream imageStream, DataInputStream headerStream, byte headerData[], int i) throws IOException
		{
			ByteArrayOutputStream output = null;
			ByteArrayOutputStream chunkOutput = null;
			DataOutputStream chunkData = null;
			byte chunkBytes[] = null;
			byte imageBytes[];
			try
			{
				output = new ByteArrayOutputStream();
				// Copies the signature and IHDR as is; the header bytes follow them, and then the
				// remaining chunks.
				imageStream.read(headerBuffer);
				output.write(headerBuffer);
				if(headerData != null)
					output.write(headerData, 0, i);
				else
				if(i == -1)
				{
					// A length of -1 copies whatever one read returns, up to 780 bytes.
					int j = headerStream.read(chunkBuffer);
					output.write(chunkBuffer, 0, j);
				} else
				{
					headerStream.read(chunkBuffer, 0, i);
					output.write(chunkBuffer, 0, i);
				}
				int l = 0;
				int i2 = 0;
				// Each pass rebuilds one chunk as length, type, data and CRC, and the loop ends
				// only after the IEND chunk is written.
				do
				{
					i2 = imageStream.readInt();
					l = imageStream.readInt();
					chunkOutput = new ByteArrayOutputStream(i2 + 12);
					(chunkData = new DataOutputStream(chunkOutput)).writeInt(i2);
					chunkData.writeInt(l);
					if(i2 > 0)
					{
						chunkBytes = new byte[i2];
						imageStream.read(chunkBytes);
						chunkOutput.write(chunkBytes);
					}
					chunkData.writeInt(imageStream.readInt());
					if(l != 0x504c5445)
						output.write(chunkOutput.toByteArray());
				} while(l != 0x49454e44);
				imageBytes = output.toByteArray();
			}
			finally
			{
				closeQuietly(chunkData);
				closeQuietly(chunkOutput);
				closeQuietly(output);
			}
			return Image.createImage(imageBytes, 0, imageBytes.length);
		}
		
		/**
		 * Same result as DataInputStream.readInt on the array, so bytes 00 00 01 02 give 258.
		 */
		public static final int readBigEndianInt(byte data[], int i)
		{
			return (data[i] & 0xff) << 24 | (data[i + 1] & 0xff) << 16 | (data[i + 2] & 0xff) << 8 | data[i + 3] & 0xff;
		}
		
		/**
		 * Performs openResource's table lookup directly on resourceBuffer and returns the entry's
		 * start offset within it; it sets resourceSize, and a failed read is swallowed.
		 */
		public static final int readChunkOffset(int resourceId)
		{
			int packIndex;
			if((packIndex = resourceId >> 8) != cachedChunkIndex)
			{
				StringBuffer sb = new StringBuffer("/");
				sb.append(packIndex);
				sb.append(".v");
				String s = sb.toString();
				InputStream stream = null;
				try
				{
					(stream = s.getClass().getResourceAsStream(s)).read(resourceBuffer);
				}
				catch(IOException ex) { }
				finally
				{
					closeQuietly(stream);
				}
				cachedChunkIndex = packIndex;
			}
			int position = 0;
			int entryCount = readBigEndianInt(resourceBuffer, 0);
			position += 4;
			int entryIndex = resourceId & 0xff;
			int endOffset = readBigEndianInt(resourceBuffer, 4);
			position += 4;
			int startOffset = 0;
			int nextOffset = 0;
			for(int entry = 0; entry < entryCount; entry++)
			{
				int offset = readBigEndianInt(resourceBuffer, position);
				position += 4;
				if(entry == entryIndex)
					startOffset = offset;
				else
				if(entry == entryIndex + 1)
					nextOffset = offset;
			}
	
			if(nextOffset == 0)
				nextOffset = endOffset;
			resourceSize = nextOffset - startOffset;
			return startOffset;
		}
		
		/**
		 * offset is the start of a PNG in resourceBuffer, as returned by readChunkOffset. header
		 * is copied in after the first 33 bytes. An alternate image is made by overwriting those
		 * header bytes in place, which is why its length must match.
		 */
		public static final Image buildCombinedImage(int offset, byte header[], int headerLength, byte altHeader[], int altHeaderLength, boolean useCache, Integer key, Integer altKey) throws IOException
		{
			boolean needMain = true;
			boolean needAlt = true;
			if(useCache)
			{
				if((Image)imageCache.get(key) != null)
					needMain = false;
				if((Image)imageCache.get(altKey) != null)
					needAlt = false;
			}
			// When both keys are cached, no bytes are copied.
			if(!needMain && !needAlt)
				return (Image)imageCache.get(key);
			try{
				int length = 0;
				System.arraycopy(resourceBuffer, offset, combinedBuffer, 0, 33);
				length += 33;
				offset += 33;
				System.arraycopy(header, 0, combinedBuffer, length, headerLength);
				length += headerLength;
				int chunkLength;
				int chunkType;
				do
				{
					chunkLength = readBigEndianInt(resourceBuffer, offset);
					chunkType = readBigEndianInt(resourceBuffer, offset + 4);
					// The length and type are copied before the type is checked, so the PLTE
					// branch removes them again.
					System.arraycopy(resourceBuffer, offset, combinedBuffer, length, 8);
					offset += 8;
					length += 8;
					if(chunkType != 0x504c5445)
					{
						int copyLength;
						System.arraycopy(resourceBuffer, offset, combinedBuffer, length, copyLength = chunkLength + 4);
						offset += copyLength;
						length += copyLength;
					}
					else
					{
						// PLTE is dropped: the next chunk overwrites its length and type, and its
						// data and CRC are skipped.
						length -= 8;
						offset += chunkLength + 4;
					}
				} while(chunkType != 0x49454e44);
				Image image;
				// With the main image cached, the buffer is still built here for the alternate
				// image.
				if(needMain)
					image = Image.createImage(combinedBuffer, 0, length);
				else
					image = (Image)imageCache.get(key);
				if(useCache)
				{
					// The alternate image is built only when caching and when its header has the
					// same length, so the chunks after position 33 stay aligned.
					if(altHeader != null && altHeaderLength == headerLength && needAlt)
					{
						System.arraycopy(altHeader, 0, combinedBuffer, 33, altHeaderLength);
						Image altImage = Image.createImage(combinedBuffer, 0, length);
						imageCache.put(altKey, altImage);
					}
					imageCache.put(key, image);
				}
				return image;
			}
			catch(IllegalArgumentException ex)
			{
				// An IllegalArgumentException from createImage gives null.
				return null;
			}
		}
			
		/**
		 * Opens without creating, so a missing store or record gives null.
		 */
		public static final byte[] readRecord(String s, int i)
		{
			byte data[] = null;
			RecordStore store = null;
			try
			{
				store = RecordStore.openRecordStore(s, false);
				data = store.getRecord(i);
			}
			catch(RecordStoreException ex) { }
			finally
			{
				try
				{
					if(store != null)
						store.closeRecordStore();
				}
				catch(RecordStoreException ex) { }
			}
			return data;
		}
		
		public static final int writeRecord(String s, int i, byte data[])
		{
			// The store is deleted first, so it holds only this record afterwards. On the empty
			// new store setRecord finds no record i, and the data is added with a new id, which is
			// returned.
			deleteRecordStore(s);
			int j = -1;
			RecordStore store = null;
			try
			{
				store = RecordStore.openRecordStore(s, true);
				if(i == -1)
				{
					j = store.addRecord(data, 0, data.length);
				} else
				{
					try
					{
						StringBuffer sb = new StringBuffer("iRecord = ");
						sb.append(i);
						sb.toString();
						store.setRecord(i, data, 0, data.length);
						j = i;
					}
					catch(InvalidRecordIDException ex)
					{
						j = store.addRecord(data, 0, data.length);
					}
				}
			}
			catch(RecordStoreException ex) { }
			finally
			{
				try
				{
					if(store != null)
						store.closeRecordStore();
				}
				catch(RecordStoreException ex) { }
			}
			// -1 after any RecordStoreException.
			return j;
		}
		
		/**
		 * Opening with create set to false throws for a missing store, leaving false.
		 */
		public static final boolean recordStoreExists(String s)
		{
			boolean exists = false;
			RecordStore store = null;
			try
			{
				store = RecordStore.openRecordStore(s, false);
				exists = true;
			}
			catch(RecordStoreException ex) { }
			finally
			{
				try
				{
					if(store != null)
						store.closeRecordStore();
				}
				catch(RecordStoreException ex) { }
			}
			return exists;
		}
		
		public static final void deleteRecordStore(String s)
		{
			try
			{
				// A missing store, or one that cannot be deleted, is ignored.
				RecordStore.deleteRecordStore(s);
			}
			catch(RecordStoreException ex)
			{
				return;
			}
		}
		
		// Returns two key codes packed as (high << 16) | low.
		public static final int mapKeyCode(int keyCode)
		{
			int l = 0;
			int j = 0;
	        try{
			// getGameAction throws IllegalArgumentException for codes it rejects; that is caught,
			// so the explicit codes below are still checked.
			switch(((Canvas)GameCanvas.instance).getGameAction(keyCode))
			{
			case Canvas.FIRE:
				l = 30;
	            j = 1;
				break;
			case Canvas.UP:
				l = 15;
	            j = 2;
				break;
			case Canvas.RIGHT:
				l = 14;
	            j = 5;
				break;
			case Canvas.DOWN:
				l = 16;
	            j = 3;
				break;
			case Canvas.LEFT:
				l = 13;
	            j = 4;
				break;
			}
	        } 
	        catch(IllegalArgumentException ex) { }
			// Codes matched here replace any game-action result: for keyCode 50 the result is (3
			// << 16) | 2 = 196610 whatever its game action was. A code matching neither switch
			// returns 0.
			switch(keyCode)
			{
			case 48: // '0'
				l = 1;
	            j = 12;
				break;
			case 49: // '1'
				l = 2;
	            j = 6;
				break;
			case 50: // '2'
				l = 3;
	            j = 2;
				break;
			case 51: // '3'
				l = 4;
	            j = 7;
				break;
			case 52: // '4'
				l = 5;
	            j = 4;
				break;
			case 53: // '5'
				l = 6;
	            j = 1;
				break;
			case 54: // '6'
				l = 7;
	            j = 5;
				break;
			case 55: // '7'
				l = 8;
	            j = 8;
				break;
			case 56: // '8'
				l = 9;
	            j = 3;
				break;
			case 57: // '9'
				l = 10;
	            j = 9;
				break;
			case 42: // '*'
				l = 11;
	            j = 10;
				break;
			case 35: // '#'
				l = 12;
	            j = 11;
				break;
			default:
				if(keyCode == -88 || keyCode == -88)
				{
					l = 21;
	                j = 13;
				} 
				else
				if(keyCode == -5)
				{
					l = 20;
	                j = 14;
				} 
				else
				if(keyCode == -6)
				{
					l = 17;
	                j = 15;
				} 
				else
				if(keyCode == -7)
				{
					l = 18;
	                j = 16;
				}
				break;
			}
			return (l << 16) | j;
		}
		
		public static final int totalDelta()
		{
			return totalDelta;
		}
		
		// Advances the frame timer; a frame step is capped at 200 ms and is zero while paused.
		public static final void updateDelta()
		{
			int delta;
			// The clock reading is used up even while paused, so the first frame after a pause
			// does not include the paused time.
			if((delta = elapsedMillis() - lastElapsed) > 0)
			{
				lastElapsed += delta;
			} else
			{
				delta = 0;
			}
			if(paused)
			{
				frameDelta = 0;
				return;
			}
			// A 350 ms gap adds 200 to totalDelta, while lastElapsed still moves the full 350.
			if(delta > 200)
				delta = 200;
			frameDelta = delta;
			totalDelta += frameDelta;
		}
		
		private static void initKeyTable()
		{
			// Every one of the 128 entries starts at -1.
			keyTable = new int[128];
			for(int i = 0; i < 128; i++)
				keyTable[i] = -1;
	
		}
		
		/**
		 * Public entry the worker thread uses each pass; calling it from another thread also plays
		 * the head request there.
		 */
		public static final void tickQueueNow()
		{
			tickQueue();
		}
}

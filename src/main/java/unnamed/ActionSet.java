/*
 * Loads a binary action file into image part rectangles, action frames and poses, then draws
 * frames by copying each part's region out of the supplied images. load reads the resource bytes,
 * passes them through ByteDecoder.decode, and read parses the result in a fixed order: per-image
 * part rectangles, actions with their parts and optional boxes, a base point, then poses listing
 * action indexes. The images array must match the image count stored in the file and is kept for
 * drawing. Drawing resolves pose entry to action, action part to Rect, and Rect to a clipped
 * drawRegion call.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ActionSet {
	public byte       imageCount;
	public short[]    partCounts;
	public Rect[][]   parts;
	public short      actionCount;
	public ActionFrame[] actions;
	public short      poseCount;
	public PoseFrame[]   poses;
	public int baseX;
	public int baseY;
	private Image[] images;

	private ActionSet() {
	}

	/**
	 * Any exception from decoding or parsing is printed and turned into null, so callers must
	 * check for null instead of catching.
	 */
	private static ActionSet loadFromBytes(byte[] bs, Image[] images) {
		try {
			byte[] data = ByteDecoder.decode(bs);
			return read(new ByteArrayInputStream(data), images);
		} catch (Exception e) {
			System.out.println(e);
			System.out.println("createActionSet error");
			return null;
		}
	}

	/**
	 * The path is resolved through Class.getResourceAsStream on String's class, so it is an
	 * absolute resource path inside the application package. Returns null if reading or parsing
	 * throws.
	 */
	public static ActionSet load(String path, Image[] images) {
		try {
			System.out.println("loading actionFile = " + path);
			byte[] data = Tools.readAllBytes("".getClass().getResourceAsStream(path));
			return loadFromBytes(data, images);
		} catch (Exception e) {
			System.out.println(e);
			System.out.println("createActionSet 1111");
			return null;
		}
	}

	/**
	 * Values are big-endian, as DataInputStream reads them. The stored image count must equal
	 * images.length; a file saying 2 when one image is supplied throws and yields null from load.
	 */
	private static ActionSet read(InputStream in, Image[] images) throws Exception {
		ActionSet actionSet = new ActionSet();
		DataInputStream dis = new DataInputStream(in);
		actionSet.imageCount = dis.readByte();
		if (actionSet.imageCount != images.length) {
			throw new Exception("Action Image Num Error");
		} else {
			actionSet.partCounts = new short[actionSet.imageCount];
			actionSet.parts = new Rect[actionSet.imageCount][];

			int i;
			int j;
			int count;
			for (i = 0; i < actionSet.imageCount; ++i) {
				actionSet.partCounts[i] = dis.readShort();
				actionSet.parts[i] = new Rect[actionSet.partCounts[i]];

				for (j = 0; j < actionSet.partCounts[i]; ++j) {
					actionSet.parts[i][j] = new Rect();
					actionSet.parts[i][j].left = dis.readShort();
					actionSet.parts[i][j].top = dis.readShort();
					// Part width and height are unsigned bytes, 0..255; masking makes a stored
					// 0xC8 read as 200 rather than -56.
					actionSet.parts[i][j].width = dis.readByte() & 255;
					actionSet.parts[i][j].height = dis.readByte() & 255;
				}
			}

			actionSet.actionCount = dis.readShort();
			actionSet.actions = new ActionFrame[actionSet.actionCount];

			for (i = 0; i < actionSet.actionCount; ++i) {
				// Frame part count is an unsigned byte, so one frame holds 0..255 parts.
				short frameSize = (short) (dis.readByte() & 255);
				actionSet.actions[i] = new ActionFrame(frameSize);
				ActionFrame frame = actionSet.actions[i];

				for (j = 0; j < frame.partCount; ++j) {
					frame.imageIndexes[j] = dis.readByte();
					frame.imagePartIndexes[j] = dis.readShort();
					frame.flags[j] = dis.readByte();
					frame.offsetXs[j] = dis.readShort();
					frame.offsetYs[j] = dis.readShort();
				}

				// A boolean precedes each optional box list; when it is false the array is left
				// null.
				if (dis.readBoolean()) {
					count = dis.readInt();
					frame.collisionBoxes = new Rect[count];

					for (j = 0; j < count; ++j) {
						frame.collisionBoxes[j] = new Rect();
						frame.collisionBoxes[j].left = dis.readShort();
						frame.collisionBoxes[j].top = dis.readShort();
						frame.collisionBoxes[j].width = dis.readShort();
						frame.collisionBoxes[j].height = dis.readShort();
					}
				}

				if (dis.readBoolean()) {
					count = dis.readInt();
					frame.attackBoxes = new Rect[count];

					for (j = 0; j < count; ++j) {
						frame.attackBoxes[j] = new Rect();
						frame.attackBoxes[j].left = dis.readShort();
						frame.attackBoxes[j].top = dis.readShort();
						frame.attackBoxes[j].width = dis.readShort();
						frame.attackBoxes[j].height = dis.readShort();
					}
				}

				// Bounds are read for every frame, as four signed shorts.
				frame.bounds.left = dis.readShort();
				frame.bounds.top = dis.readShort();
				frame.bounds.width = dis.readShort();
				frame.bounds.height = dis.readShort();
			}

			// The base point is stored as two unsigned bytes, 0..255 each.
			actionSet.baseX = dis.readByte() & 255;
			actionSet.baseY = dis.readByte() & 255;
			actionSet.poseCount = dis.readShort();
			actionSet.poses = new PoseFrame[actionSet.poseCount];

			for (i = 0; i < actionSet.poseCount; ++i) {
				short poseSize = (short) (dis.readByte() & 255);
				actionSet.poses[i] = new PoseFrame(poseSize);
				PoseFrame pose = actionSet.poses[i];

				for (j = 0; j < pose.partCount; ++j) {
					pose.partIndexes[j] = dis.readShort();
					pose.offsetXs[j] = dis.readShort();
					pose.offsetYs[j] = dis.readShort();
				}
			}

			// images is attached only after the whole stream parsed, so a partial parse never
			// yields a usable set.
			dis.close();
			in.close();
			actionSet.images = images;
			return actionSet;
		}
	}

	public void release() {
		this.images[0] = null;
		this.images = null;
	}

	/**
	 * Each part is drawn at x plus its offset, with its flag used as the drawRegion transform.
	 * Parts whose image index is not below imageCount, or whose part index is not below that
	 * image's part count, are skipped.
	 */
	private void drawAction(Graphics graphics, ActionFrame frame, int x, int y) {
		if (frame != null) {
			for (int i = 0; i < frame.partCount; ++i) {
				byte imageIndex = frame.imageIndexes[i];
				short partIndex = frame.imagePartIndexes[i];
				if (imageIndex < this.imageCount && partIndex < this.partCounts[imageIndex]) {
					Rect part = this.parts[imageIndex][partIndex];
					short offsetX = frame.offsetXs[i];
					byte flag = frame.flags[i];
					Tools.drawRegionClipped(graphics, this.images[imageIndex], part.left, part.top, part.width, part.height, flag, x + offsetX, y + frame.offsetYs[i]);
				}
			}
		}

	}

	public void drawActionAt(Graphics graphics, int actionIndex, int x, int y) {
		this.drawAction(graphics, this.actions[actionIndex], x, y);
	}

	/**
	 * Both indexes are clamped: with 3 poses, poseIndex 5 becomes 2; frameIndex -1 becomes 0. The
	 * chosen pose entry is an index into actions.
	 */
	public void drawPose(Graphics graphics, int poseIndex, int frameIndex, int x, int y) {
		if (poseIndex < 0) {
			poseIndex = 0;
		} else if (poseIndex >= this.poses.length) {
			poseIndex = this.poses.length - 1;
		}

		if (frameIndex < 0) {
			frameIndex = 0;
		} else if (frameIndex >= this.poses[poseIndex].partIndexes.length) {
			frameIndex = this.poses[poseIndex].partIndexes.length - 1;
		}

		this.drawAction(graphics, this.actions[this.poses[poseIndex].partIndexes[frameIndex]], x, y);
	}

	/**
	 * The frame index wraps by the pose's part count: with 4 entries, frame 6 draws entry 2.
	 * Unlike drawPose, the frame index comes first and poseIndex is not clamped.
	 */
	public void drawPoseFrame(Graphics graphics, int frameIndex, int poseIndex, int x, int y) {
		int normalizedFrame = frameIndex % this.poses[poseIndex].partCount;
		this.drawAction(graphics, this.actions[this.poses[poseIndex].partIndexes[normalizedFrame]], x, y);
	}

	/**
	 * The number of action entries in a pose, which is the period drawPoseFrame wraps by.
	 */
	public int getPartCount(int poseIndex) {
		return this.poses[poseIndex].partCount;
	}
}

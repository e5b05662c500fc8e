/*
 * Drives the single player character: its position, pose and animation, reputation, owned-area
 * flags, shared statistics and bag, all saved and loaded field by field. On the farm scenes, plot
 * commands go into a nine-slot queue in which each entry packs command << 8, row << 4 and column,
 * with -1 marking an empty slot. update walks the character to a standing spot for the head entry,
 * plays the work pose, starts a tool effect and pops the entry; drawEffect applies the command to
 * the plot when the effect ends. In scene 4, marketAction sets a walk target and a command, and
 * updateAnim completes shelf commands once their pose ends.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PlayerRole implements GameConstants {

	private boolean darkRoomOwned = false;
	private boolean pondOwned = false;
	/*=============== ACTOR CONST ============*/
	private int x, y;
	private byte facing;// 朝向

	private int pose;

	/** 每次移动的像素 **/
	private final int STEP = 4;

	private int nextX, nextY; // pixel
	private boolean actionRunning;

	private final int BASE_X = 120;
	private final int BASE_Y = 240;

	private static PlayerRole root;

	private int actionPhase;
	private int effectX, effectY;

	private boolean effectPlaying;
	private int frame;
	private int effectFrame;
	private int effectCommand;
	private int currentCommand;
	static public int gender;
	
	public Bag inventory;
	
	private short[] actionQueue = new short[9];
	
	private final byte FRAME_A = 4;
	private final byte FRAME_B = 8;
	private final byte FRAME_C = 12;
	private final byte MAX_REPUTATION = 100;
	private final byte START_SLOT = 0;
	
	ActionSet animation;

	/**
	 * The bag is the shared Bag instance, so creating the role empties its items.
	 */
	private PlayerRole() {
		inventory = Bag.getInstance();
		inventory.items.removeAllElements();
	}

	static public PlayerRole getInstance() {
		if (root == null)
			root = new PlayerRole();
		return root;
	}

	/**
	 * Gender 0 picks the first sprite set and any other value the second; the action queue is also
	 * emptied here.
	 */
	public void initSprites() {
		if(gender==0)
			animation = ActionSet.load(
					"/role/p_01.act",
					new Image[] {
								Tools.getCachedImage("/role/p_01.p"),
								Tools.getCachedImage("/role/p_skill.p"),
								Tools.getCachedImage("/role/yingzi.p"),
								Tools.getCachedImage("/role/p_01xiao.p")
							 }
					);
		else
			animation = ActionSet.load(
					"/role/p_02.act",
					new Image[] {
								Tools.getCachedImage("/role/p_02.p"),
								Tools.getCachedImage("/role/p_skill.p"),
								Tools.getCachedImage("/role/yingzi.p"),
								Tools.getCachedImage("/role/p_02xiao.p")
							 }
					);
		//initialize the action queue
		for(int i = 0; i < 9; i++){
			actionQueue[i] = -1;
		}
	}

	/**
	 * Scene 3 places the role at 120,240 in pose 14 without touching facing; scene 4 places it at
	 * 120,135 with facing 1; any other scene places it at 82,185, the upper-left standing spot
	 * used by chooseTarget.
	 */
	public void configure(int sceneId) {

		switch (sceneId) {
		case 3: {
			x = BASE_X;
			y = BASE_Y;
			pose = 14;
			break;
		}
		case 4: {
			x = BASE_X;
			y = 135;
			facing = 1;
			pose = facing;
			break;
		}
		default: {
			facing = 1;
			x = 82;
			y = 185;
			pose = facing;
			break;
		}
		}
	}

	public void draw(Graphics g) {
		animation.drawPose(g, pose, frame, x, y);
	}

	public boolean isDarkRoomOwned() {
		return darkRoomOwned;
	}

	public void setDarkRoomOwned(boolean darkRoomOwned) {
		this.darkRoomOwned = darkRoomOwned;
	}

	public boolean isPondOwned() {
		return pondOwned;
	}

	public void setPondOwned(boolean pondOwned) {
		this.pondOwned = pondOwned;
	}

	public int getPosY() {
		return y;
	}

	private void updateAnim(GameScene world) {
		int id = world.getSceneId();
		frame += 1;
		// After the last part of the pose the frame wraps to 0; in scene 4 that end also finishes
		// a shelf command 8, 9 or 10 once the market phase is back at 0, returning to pose 1.
		if (frame > animation.getPartCount(pose)-1) {
			frame = 0;
			if (id == 4 && actionPhase == 0
					&& (currentCommand == 8 || currentCommand == 9 || currentCommand == 10)) {// 植物执行动作完毕
				pose = 1;
				if (currentCommand == 9)
					world.settleShelf();
				else if (currentCommand == 10)
					world.takeDownShelf();
				currentCommand = 0;
			}
		}
		// Only a harvest (command 6) in scenes with id up to 2 goes further: at frame 14 of the
		// pose, its plot's content is added to the bag and the plot is cleared.
		if (id > 2 || currentCommand != 6)
			return;
		if (frame == 14) {
			harvestQueuedPlot();
			currentCommand = 0;
		}
	}

	public void update(GameScene world) {

		// Scene 3 has no movement, scene 4 runs the market steps, and every other scene runs the
		// plot queue.
		switch (world.getSceneId()) {
		case 3: {
			break;
		}
		case 4: {
			updateMarketAction(world);
			break;
		}
		default : {
			beginAction();
			updateAction();
			break;
		}
		
		}
		updateAnim(world);

	}

	public void waterPlot(int i, int j) {
		queueAction(2,i,j);
	}
	
	public void fertilizePlot(int i, int j){
		if (inventory.hasItem(1, 0)){
			queueAction(3,i,j);
		} else {
			MainCanvas.showMessage("没有化肥了，去道具商店购买");
		}
	}
	
	public void removeBugsPlot(int i, int j){
		if (inventory.hasItem(1, 1)){
			queueAction(4,i,j);
		} else {
			MainCanvas.showMessage("没有农药了，去道具商店购买");
		}
	}
	
	public void removeWeedsPlot(int i, int j){
		queueAction(5,i,j);
	}
	
	public void harvestPlot(int i, int j){
		queueAction(6,i,j);
	}

	private void harvestQueuedPlot() {
		
		// The row comes from bits 4-7 and the column from bits 0-3 of the head entry.
		int i  = (actionQueue[START_SLOT] >> 4)&0xf;
		int j = actionQueue[START_SLOT]&0xf;
		
		root.inventory.addPlant(
				MainCanvas.getInstance().playScene.getPlot(i, j), 
				true);
		MainCanvas.getInstance().playScene.clearPlot(i, j);
	}
	
	private void beginAction(){
		
		// Only one queued action runs at a time; actionRunning stays set until phase 3 finishes it.
		if(actionRunning){ // is another action in progress ?
			return; 
		}
		
		if(actionQueue[START_SLOT]!= -1){
			actionRunning = true;
            actionPhase = 1;//机器人没有走到他指定位置
			chooseTarget();
		}

	}
	
	/**
	 * This also resets the shared maxCoins statistic to 500, which resetForScene keeps.
	 */
	public void startNewGame(int sceneId) {
		maxCoins = 500;
		facing = 1;
		reset();
		configure(sceneId);
		effectPlaying = false;
		effectFrame = 0;
		currentCommand = 0;
	}

	public void resetForScene(int sceneId) {
		facing = 1;
		reset();
		configure(sceneId);
		effectPlaying = false;
		actionPhase = 0;
		effectFrame = 0;
		currentCommand = 0;
	}

	private void updateMarketAction(GameScene world) {

		// actionPhase: 0 idle, 1 walking, 2 start the command, 3 wait for the pose to end.
		switch (actionPhase) {
		case 1:
			if (nextX > x) {
				x += 4;
				facing = 3;
				if (nextX <= x) {
					x = nextX;
					actionPhase = 2;
				}
			} else if (nextX < x) {
				x -= 4;
				facing = 2;
				if (nextX >= x) {
					x = nextX;
					actionPhase = 2;
				}
			} else {
				// Each command runs once, after which actionPhase returns to 0; poses started here
				// are finished by updateAnim.
				actionPhase = 2;
			}
			pose = facing + 4;
			break;
		case 2: {

			switch (currentCommand) {
			case 7: {
				// Commands 7 and 11 only switch the scene state; commands 8 to 10 start a pose
				// whose end updateAnim handles.
				world.setState(9);
				pose = 1;
				break;
			}

			case 8:
				pose = FRAME_C;
				world.callOutShelf();
				frame = 0;
				break;
			case 9:
				pose = FRAME_B;
				// Shelf cursors above 2 use the following pose.
				if (world.getShelfCursor() > 2)
					pose++;
				frame = 0;
				break;
			case 10:
				pose = FRAME_B;
				if (world.getShelfCursor() > 2)
					pose++;
				frame = 0;
				break;
			case 11: {
				world.setState(10);
				root.inventory.resetScroll();
				pose = 1;
				break;
			}
			}

			actionPhase = 0;
			break;
		}

		default:
			break;
		}
	}

	/**
	 * The role counts as idle only when no market phase is pending and it is in pose 1.
	 */
	public boolean isIdle() {
		if (actionPhase == 0 && pose == 1)
			return true;
		return false;
	}

	public void drawEffect(Graphics g) {
		if(effectPlaying){
			// Recovers the plot from the effect position set by finishAction: row 1 and column 2
			// give effectX 200 and effectY 142, so i is 2, j is 1 and plotAction gets (1, 2).
			int i = (effectX-40)/80;
			int j = (effectY-158+70)/54;
			switch(effectCommand){
			case 2: {
				// In each case, once the frame runs past the last part, the effect stops and the
				// command (2 to 5) is applied to the plot.
				if(effectFrame > UiImages.shortcutAction.getPartCount(2)-1){
									effectFrame=0;
									effectPlaying=false;
									MainCanvas.getInstance().playScene.plotAction(j, i, 2);
				}
				
				UiImages.shortcutAction.drawPose(g, 2, effectFrame, effectX, effectY);
				break;
			}
			case 3: {
				if(effectFrame > UiImages.shortcutAction.getPartCount(3)-1){
									effectFrame=0;
									effectPlaying=false;
									MainCanvas.getInstance().playScene.plotAction(j, i, 3);
				}
				UiImages.shortcutAction.drawPose(g, 3, effectFrame, effectX, effectY);
				break;
			}
			case 4:{
				if(effectFrame > UiImages.shortcutAction.getPartCount(4)-1){
									effectFrame=0;
									effectPlaying=false;
									MainCanvas.getInstance().playScene.plotAction(j, i, 4);
				}
				UiImages.shortcutAction.drawPose(g, 4, effectFrame, effectX, effectY);
				break;
			}
			case 5:{
				if(effectFrame > UiImages.shortcutAction.getPartCount(5)-1){
									effectFrame=0;
									effectPlaying=false;
									MainCanvas.getInstance().playScene.plotAction(j, i, 5);
				}
				
				UiImages.shortcutAction.drawPose(g, 5, effectFrame, effectX, effectY);
				break;
			}
				
			}
			effectFrame++;
		}
	}

	private void finishAction() {
		int i  = (actionQueue[START_SLOT] >> 4)&0xf;
		int j = actionQueue[START_SLOT]&0xf;
		// Fertilizer and pesticide are taken from the bag only now, after the work pose has
		// finished.
		effectPlaying = true;
		if(effectCommand==3){
			inventory.consumeItem(1, 0);
		}else if(effectCommand==4){
			inventory.consumeItem(1, 1);
		}
		effectFrame = 0;
		// The effect is centred on the plot: the column sets x in 80 px steps from 40, and the row
		// sets y in 54 px steps from 88.
		effectX = j*80+40;
		effectY = i*54+158-70;
	}
	
	public static PlayerRole load(DataInputStream dis){
		PlayerRole ret = getInstance();
		try {
			// Field order must match save(); gender must be read before initSprites, which picks
			// the sprite set by gender.
			ret.darkRoomOwned = dis.readBoolean();
			ret.pondOwned = dis.readBoolean();
			ret.reputation = dis.readInt();
			ret.gender = dis.readInt();
			ret.harvestCount = dis.readInt();
			ret.perfectHarvestCount = dis.readInt();
			ret.maxCoins = dis.readInt();
			ret.totalDonation = dis.readInt();
			ret.randomSeedsBought = dis.readInt();
			ret.initSprites();
			//read bag data
			ret.inventory = Bag.load(dis);
		} catch (Exception e) {
			System.out.println(e);
			System.out.println("read role error");
		}
		return ret;
	}

	public void save(DataOutputStream dos) {
		try {
			dos.writeBoolean(this.darkRoomOwned);
			dos.writeBoolean(this.pondOwned);
			dos.writeInt(this.reputation);
			dos.writeInt(this.gender);
			dos.writeInt(this.harvestCount);
			dos.writeInt(this.perfectHarvestCount);
			dos.writeInt(this.maxCoins);
			dos.writeInt(this.totalDonation);
			dos.writeInt(this.randomSeedsBought);
			
			inventory.save(dos);
		} catch (Exception e) {
			System.out.println("save role error");
			System.out.println(e);
		}
	}

	/**
	 * These counters are static, so load and save reach them through the instance but they belong
	 * to the class.
	 */
	private int reputation =0;
	public static int harvestCount;
	public static int perfectHarvestCount;
	public static int totalDonation;
	public static int maxCoins;
	public static int randomSeedsBought;
	
	public void setReputation(int reputation){
		this.reputation=reputation;
	}
	
	public void changeReputation(GameScene g,int reputation) {
		// Any gain costs half of it in the rival's reputation, rounded down: +7 costs 3. Reputation
		// is then clamped to 0..100.
		if (reputation>0) {
			g.addRivalReputation(-(reputation>>1));
		}
		this.reputation+=reputation;
		if(this.reputation<0){
			this.reputation=0;
		}else if(this.reputation>MAX_REPUTATION){
			this.reputation=MAX_REPUTATION;
		}
	}

	public int getReputation() {
		return reputation;
	}
	/**
	 * Manhattan distance, used by chooseTarget to pick the nearer standing spot.
	 */
	private int distance(int x1,int y1,int x2,int y2){
		
		return Math.abs(x1-x2)+Math.abs(y1-y2);
	}
	
	private void queueAction(int type, int i, int j){
		// Only harvests are checked for duplicates, so the same plot queued twice is dropped; e.g.
		// harvestPlot(1,2) packs 6<<8 + 1<<4 + 2 = 1554.
		if(type==6){
			for(int m = 0; m < 9; m++){
				if (actionQueue[m] == (type<<8) + (i << 4) + j) {
					return;
				}
			}
		}
		
		// Takes the first empty slot; with all nine slots full, the action is not queued.
		for(int m = 0; m < 9; m++){
			if (actionQueue[m] == -1) {
				actionQueue[m] = 0;
				actionQueue[m] += type << 8;
				actionQueue[m] += i << 4;
				actionQueue[m] += j;
				break;
			}
		}
	}
	
	private void popAction(){
		// Shifts entries one slot left and stops at the first empty slot, since everything after
		// it is already empty; a full queue has its last slot cleared.
		for(int i =0;i<8;i++){
			actionQueue[i] = actionQueue[i+1];
			if(actionQueue[i] == -1) return;
		}
		actionQueue[8] = -1;
	}

	public void reset() {
		for(int i = 0; i<9; i++){
			actionQueue[i]=-1;
		}
		
		actionRunning=false;
		frame=0;
		actionPhase = 0;
		pose=1;
		currentCommand =0;

	}

	/**
	 * The standing x is 60 + 60 * side, except side 3, which shares side 2's x of 180.
	 */
	public void marketAction(int side, int cmd){
		nextX=30+60*side+30;
		if (side==3) nextX-=60;
		actionPhase=1;
		currentCommand=cmd;
	}
	
	private void chooseTarget() {
		// Bits 4-7 (local j) pick the outer switch and bits 0-3 (local i) the inner one, giving
		// standing spots at x 82 or 162 and y 185 or 239.
		int j = (actionQueue[START_SLOT] >> 4) & 0xf;
		int i = actionQueue[START_SLOT] & 0xf;

		switch (j) {
		case 0:
			switch (i) {
			case 0:
				// default location starts from this zone
				nextX = 82;
				nextY = 185;
				break;
			case 1:
				nextX = 82;
				nextY = 185;
				// find a nearest zone @ neighbor
				if (distance(x, y, 162, 185) < distance(x, y, nextX, nextY)) {
					nextX = 162;
					nextY = 185;
				}
				break;
			case 2:
				nextX = 162;
				nextY = 185;
				break;
			default:
				break;
			}
			break;
		case 1:
			switch (i) {
			case 0:
				nextX = 82;
				nextY = 185;
				if (distance(x, y, 82, 239) < distance(x, y, nextX, nextY)) {
					nextX = 82;
					nextY = 239;
				}
				break;
			case 1:
				// The centre plot is worked from wherever the role stands.
				nextX = x;
				nextY = y;
				break;
			case 2:
				nextX = 162;
				nextY = 185;
				if (distance(x, y, 162, 239) < distance(x, y, nextX, nextY)) {
					nextX = 162;
					nextY = 239;
				}
				break;
			default:
				break;
			}
			break;
		case 2:
			switch (i) {
			case 0:
				nextX = 82;
				nextY = 239;
				break;
			case 1:
				nextX = 82;
				nextY = 239;
				if (distance(x, y, 162, 239) < distance(x, y, nextX, nextY)) {
					nextX = 162;
					nextY = 239;
				}
				break;
			case 2:
				nextX = 162;
				nextY = 239;
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	private void updateAction() {
		
		switch(actionPhase){
		case 1:// running to the desired location
			if (actionRunning) {
				// Walks 4 px per update along x first, then y, snapping to the target when a step
				// passes it; once both coordinates match, phase 2 begins.
				if (nextX > x) {
					x += STEP;
					facing = 3;
					if (nextX <= x) {
						x = nextX;
					}
				} else if (nextX < x) {
					x -= STEP;
					facing = 2;
					if (nextX >= x) {
						x = nextX;
					}
				} else if (nextY > y) {
					y += STEP;
					facing = 1;
					if (nextY <= y) {
						y = nextY;
					}
				} else if (nextY < y) {
					y -= STEP;
					facing = 0;
					if (nextY >= y) {
						y = nextY;
					}
				} else {
					actionPhase = 2;
				}
				pose = facing+4;
			}
			break;
		case 2: // perform corresponding cmd @ current location
			int i = (actionQueue[START_SLOT]) & 0xf;
			currentCommand = (actionQueue[START_SLOT] >> 8) & 0xf;
			effectCommand=currentCommand;
			// The column picks the work pose: column 0 uses facing 2 and pose 8, column 2 uses
			// facing 3 and pose 9, and column 1 uses whichever matches x.
			switch(i){
				case 0:{
					
					facing=2;
					pose=FRAME_B;
					break;
				}
				case 1:{
					if(x==82){
						facing=3;
						pose=FRAME_B+1;
					}else{
						facing=2;
						pose=FRAME_B;
					}
					break;
				}
				case 2:{
					facing=3;
					pose=FRAME_B+1;
					break;
				}
			}
			// A harvest uses the pose two after these; fertilizer and pesticide are rechecked in
			// the bag, and if either is gone, reset drops the whole queue.
			if(currentCommand ==6){
				pose+=2;
			}else if(currentCommand==3){
				if(!(inventory.hasItem(1, 0))){
					reset();
					MainCanvas.showMessage("没有化肥了");
					return;
				}
			}
			else if(currentCommand==4){
				if(!(inventory.hasItem(1, 1))){
					reset();
					MainCanvas.showMessage("没有农药了");
					return;
				}
			}
			actionPhase=3;
			frame=0;
			break;
		case 3: // finish action
			// frame was zeroed in phase 2, so this waits for the last frame of the work pose.
			if(frame>=animation.getPartCount(pose)-1){
				finishAction();
				popAction();
				// reset those vars
				actionRunning = false;
				currentCommand = 0;
				frame = 0;
				actionPhase=0;
				// Returns to the standing pose for the last facing.
				pose = facing;
			}
			break;
		}
		
	}
}

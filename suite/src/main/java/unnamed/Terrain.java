/*
 * Builds and draws a destructible side-view map made of 32-pixel tiles over a 2-pixel occupancy
 * bitmap, with sky, clouds, animated water and placed objects. Generation runs one step per call:
 * loadLevel or resetLevel seeds the tiles and fills occupancy, then stepBuild, stepSpread or
 * stepFill stamps shapes through tryPlacePiece and placePiece, using buildStep as a shared cursor
 * until it reaches 500. clearAround then turns each tile into empty, plain or detailed according
 * to how many of its occupancy bits are set. renderAll bakes sky, tiles and pieces into the
 * terrain image; paint and drawTiles show it at the current scroll, which centerCamera sets.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The tile grid, occupancy bitmap, scroll, groundY and buildStep are static, so every instance
 * reads and writes the same map.
 */
public final class Terrain {

	private GameCanvas canvas;
		private GameState assets;
	
		/**
		 * Holds Piece instances. tryPlacePiece appends to it, and it is reset to a new Vector by
		 * loadLevel and resetLevel.
		 */
		public Vector objects;
		
		/**
		 * Camera offset in world pixels. Every draw subtracts it, and renderAll and tryPlacePiece
		 * hold it at zero while freshFrame is set.
		 */
		private static int scrollX;
		private static int scrollY;
		/**
		 * Indexed [row][column], 12 by 24 tiles of 32 pixels, so 768 by 384 pixels. 0 is an empty
		 * tile, a positive value is an image drawn as is, and a negative value draws image -value
		 * with occupancy detail painted over it.
		 */
		public static byte tiles[][];
		/**
		 * Scratch buffer that loadMask writes into. Callers allocate it at the size they need
		 * first, and placePiece and isClearFor set it to null when they finish.
		 */
		public byte mask[][];
		
		/**
		 * Entries are tile image indices, and repeats make an index more likely: index 1 fills 32
		 * of the 40 entries, while 4 appears once.
		 */
		private static final byte tileWeights[] = {
			1, 1, 1, 1, 1, 1, 1, 2, 3,
			1, 1, 1, 2, 3, 1, 1, 1, 2,
			1, 1, 1, 1, 1, 1, 1, 1, 2,
			1, 1, 1, 3, 1, 1, 1, 1, 1,
			1, 4, 1, 1
		};
		
		/**
		 * Disc for type 1 pieces, 16 by 16 cells. Each int holds two rows: the low 16 bits for the
		 * even row and the high 16 bits for the odd row.
		 */
		public static final int pieceMasks[] = {
			0x0FF003C0,
			0x3FFC3FFC,
			0x7FFE7FFE,
			0xFFFFFFFF,
			0xFFFFFFFF,
			0x7FFE7FFE,
			0x3FFC3FFC,
			0x03C00FF0
		};
		
		
		/**
		 * Disc for type 2 pieces, one int per row. Each of the 32 rows uses 32 one-bit cells, so
		 * the disc is 64 by 64 pixels.
		 */
		public static final int blockMasks[] = {
			0x0007E000, 0x003FFC00, 0x00FFFF00, 0x03FFFFC0,
			0x07FFFFE0, 0x0FFFFFF0, 0x1FFFFFF8, 0x1FFFFFF8,
			0x3FFFFFFC, 0x3FFFFFFC, 0x7FFFFFFE, 0x7FFFFFFE,
			0x7FFFFFFE, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF,
			0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0x7FFFFFFE,
			0x7FFFFFFE, 0x7FFFFFFE, 0x3FFFFFFC, 0x3FFFFFFC,
			0x1FFFFFF8, 0x1FFFFFF8, 0x0FFFFFF0, 0x07FFFFE0,
			0x03FFFFC0, 0x00FFFF00, 0x003FFC00, 0x0007E000
		};
		
		/**
		 * Keeps the 48 by 48 mask loaded in the constructor for type 3 pieces. It stays valid
		 * after placePiece sets the mask field to null, because it is a separate reference to the
		 * same array.
		 */
		public byte currentMask[][];
		
		/**
		 * Indexed by piece type 0 to 17. Piece subtracts these from the requested point, and
		 * tryPlacePiece adds them back when it compares bounding boxes.
		 */
		public static short pieceOffsetX[] = {
			0, 16, 32, 48, 48, 48, 24, 54, 12, 12, 12, 12, 48, 48, 42, 34, 32, 30
		};
	
		public static short pieceOffsetY[] = {
			0, 16, 32, 48, 90, 84, 78, 74, 12, 12, 12, 12, 82, 60, 60, 54, 80, 70
		};
		
		/**
		 * Row index is y >> 1 (2-pixel rows, 384 pixels tall). Each of the 12 ints covers 32
		 * horizontal 2-pixel cells, so 768 pixels wide. At draw time a set bit is kept as terrain
		 * and a cleared bit is painted with sky.
		 */
		public static int occupancy[][] = new int[192][12];
		
		public int levelIndex;
		/**
		 * When true, partial tiles get sky painted over their cleared cells, and drawTiles leaves
		 * pieces out, expecting them in the baked terrain image.
		 */
		public boolean drawDetail;
		/**
		 * While true, shapes and carve pixels are drawn straight into the terrain image, and
		 * scroll is treated as zero during building.
		 */
		public boolean freshFrame;
		/**
		 * Set by loadLevel and resetLevel. While true, placePiece skips the per-cell carve
		 * colouring, and tryPlacePiece runs clearAround after each object it places.
		 */
		public boolean forceDraw;
	
		/**
		 * Progress cursor for the step builders. 500 means the build is finished.
		 */
		public static int buildStep = 0;
		/**
		 * Curve points made by makeCurve and smooth in stepBuild step 0. They are read by later
		 * steps and set to null when the build finishes.
		 */
		public Vector columns;

		private int theme;
		
		/**
		 * Ten clouds, each stored as [x, y, horizontal speed per frame].
		 */
		private int clouds[][];
	
		private byte animFrame;
		private int animTimer;
		
		private long startTime;
		
		/**
		 * Top of the water strip in pixels. It starts at 368, and isTransitionDone moves it.
		 */
		public static int groundY;
		private static int savedGroundY;
	
	/**
	 * reset runs first so scroll and build state are zeroed before any level load. mask must be
	 * allocated before loadMask because loadMask only writes into the existing array.
	 */
	public Terrain(GameCanvas canvasRef, GameState assetsRef) {
		
		canvas = canvasRef;
		assets = assetsRef;
		
		reset();
		
		clouds = new int[10][3];
		
		tiles = new byte[12][24];
		
		mask = new byte[48][48];
		// The data is run-length coded with rows 48 cells wide. The result is the 96 by 96 pixel
		// crater shape used by type 3.
		loadMask("/96x96.dat", 48, getClass());
		
		currentMask = mask;
		
	}
	
	public final void reset() {
		
		scrollX = 0;
		scrollY = 0;
		
		buildStep = 0;
		theme = 0;
		
		animFrame = 0;
		animTimer = 0;
		
		drawDetail = true;
		freshFrame = true;
		
	}
	
	/**
	 * Picks a theme (a random one of 0 to 4 when -1 is passed), sets gravity and the tile sheet,
	 * fills every tile with a weighted random image, fills every occupancy bit, scatters clouds
	 * and clears the object list. A build step method must run after it to shape the map.
	 */
	public final void loadLevel(byte theme, int levelIndex) {
		Image tilesSheet;
		Vector2 gravityValue;
		
		forceDraw = true;
		
		this.theme = theme;
		
		if(theme == -1) this.theme = (byte)assets.random(0, 4);
		
		GameState.skyTopIndex = (byte)assets.random(0, 2);
		GameState.skyBottomIndex = (byte)assets.random(0, 2);
		
		switch(this.theme) {
			
			case 0:
				tilesSheet = assets.tileSheet1;
				// Every theme uses gravity 198.1 except theme 3, which uses 80.1.
				gravityValue = new Vector2(FixedMath.fromInt(0), FixedMath.parseFixed("198.1"));
				break;
				
			case 1:
				tilesSheet = assets.tileSheet2;
				gravityValue = new Vector2(FixedMath.fromInt(0), FixedMath.parseFixed("198.1"));
				break;
				
			case 2:
				tilesSheet = assets.tileSheet3;
				gravityValue = new Vector2(FixedMath.fromInt(0), FixedMath.parseFixed("198.1"));
				break;
				
			case 3:
				tilesSheet = assets.tileSheet4;
				gravityValue = new Vector2(FixedMath.fromInt(0), FixedMath.parseFixed("80.1"));
				break;
				
			case 4:
				tilesSheet = assets.tileSheet5;
				gravityValue = new Vector2(FixedMath.fromInt(0), FixedMath.parseFixed("198.1"));
				break;
				
			default:
				tilesSheet = assets.tileSheet1;
				gravityValue = new Vector2(FixedMath.fromInt(0), FixedMath.parseFixed("198.1"));
				break;
			
		}
		
		BattleField.gravity = gravityValue;
		// Cuts the theme sheet into 32 by 32 images. Tile values index this array.
		assets.tileImages = GameState.sliceImage(tilesSheet, 0, 0, GameState.tileSheetWidth, GameState.tileSheetHeight, 32, 32);
			
		for(int y = 0; y < 12; y++) {
			for(int x = 0; x < 24; x++) {		
				
				// Picks one of the 40 weighted entries, so about 80 percent of tiles use image 1.
				tiles[y][x] = tileWeights[assets.random(0, 39)];
			
			}
		}
		
		for(int i = 0; i < 192; i++) {		
			
			for(int j = 0; j < 12; j++) {	
				
				// -1 sets all 32 bits, so every cell starts set before any shape is stamped.
				occupancy[i][j] = -1;	
			}		
		}
		
		// Each cloud starts at a random x across the 768-pixel width and a y near the top. Its
		// speed is random(1, 2) with a random sign, so half the clouds drift left on average.
		for(int i = 0; i < clouds.length; i++) {
			
			clouds[i][0] = assets.random(0, 768);
			clouds[i][1] = assets.random(0, 16);
			
			if(assets.random(0, 1) == 1) {
				
				clouds[i][2] = assets.random(1, 2);
				
			}
			else {
				
				clouds[i][2] = -assets.random(1, 2);
				
			}
		}
		
		objects = new Vector();
		
		this.levelIndex = levelIndex;
		
		columns = null;
		
		groundY = 368;
		
	}
	/**
	 * Redraws the whole baked terrain image: the sky gradient, then every tile with its detail,
	 * then the pieces. Scroll is saved and forced to zero while freshFrame is set, so
	 * drawTileDetail and drawPieces, which subtract scroll, draw in world coordinates, and it is
	 * restored at the end.
	 */
	public final void renderAll() {
		int tempScrollX, tempScrollY;
		
		tempScrollX = scrollX;
		tempScrollY = scrollY;
		
		if(freshFrame) {

			scrollX = 0;
			scrollY = 0;
			
		}
		
		int rgb[] = null;
		
		// Paints 2-pixel bands from the bottom up. Each band takes its colour from the gradient at
		// its own height, so the same sky colour can be matched later by drawTileDetail.
		for(int i = 383; i > 0; i-=2) {
			
			rgb = GameState.gradientColor(GameState.skyTopColors[GameState.skyTopIndex], GameState.skyBottomColors[GameState.skyBottomIndex], 384, i);
					
			assets.terrainGraphics.setColor(rgb[0], rgb[1], rgb[2] );
				
			assets.terrainGraphics.fillRect(0, i-2, 768, 2);
			
		}
		
		for(int row = 0; row < 12; row++) {
			for(int col = 0; col < 24; col++) {
			
				if(tiles[row][col] != 0) {		
					
					if(tiles[row][col] < 0) {
						
						// Anchor 20 is TOP | LEFT, the same anchor drawTiles passes by name.
						assets.terrainGraphics.drawImage(assets.tileImages[-tiles[row][col]], col * 32, row * 32, 20);
						
						if(drawDetail) drawTileDetail(assets.terrainGraphics, row, col);	
						
					}
					
					else {
					
						assets.terrainGraphics.drawImage(assets.tileImages[tiles[row][col]], col * 32, row * 32, 20);
						
					}
				}
			}
		}
		
		drawPieces(assets.terrainGraphics);
		
		scrollX = tempScrollX;
		scrollY = tempScrollY;
		
	}
	/**
	 * Paints sky over the cleared cells of one tile, one 2-pixel row at a time. Runs of cleared
	 * bits are merged into a single fillRect, and each run is flushed when a set bit ends it or
	 * when the row ends. The colour comes from the gradient at that row's screen height.
	 */
	private void drawTileDetail(Graphics g, int r, int c) {
		
		int startX, endX, which;
	
		startX = endX = 0;
		int rgb[] = null;
		
		// A 32-pixel tile covers 16 cells, so two tiles share one int. Odd columns read bits 16 to
		// 31 and even columns read bits 0 to 15.
		which = (c % 2 == 1) ? 16 : 0;
		
		for(int i = 0; i < 16; i++) {				
	
			startX = endX = (c * 32);
            
			for(int j = which; j < (16 + which); j++) {
				
				
				// A set bit closes the current run of cleared cells. endX marks where the run
				// starts and startX where it ends, so the run width is startX - endX.
				if((occupancy[(r * 16) + i][c >> 1] & (1 << j)) == (1 << j)) {
					
					if(endX - startX != 0) {
						
						rgb = GameState.gradientColor(GameState.skyTopColors[GameState.skyTopIndex], GameState.skyBottomColors[GameState.skyBottomIndex], 384, ((r * 32) + (i << 1)) - scrollY);
						
						g.setColor(rgb[0], rgb[1], rgb[2] );
						
						g.fillRect(endX - scrollX, ((r * 32) + (i << 1)) - scrollY, startX - endX, 2);
						
					}

					// Both edges move past the set cell, which starts a new empty run.
					endX = startX += 2;
					
				}
				else {
					startX += 2;
				}
		
			}
		
			// Flushes a cleared run that reaches the tile's right edge.
			if(endX - startX != 0) {
				
				rgb = GameState.gradientColor(GameState.skyTopColors[GameState.skyTopIndex], GameState.skyBottomColors[GameState.skyBottomIndex], 384, ((r * 32) + (i << 1)) - scrollY);
				
				g.setColor(rgb[0], rgb[1], rgb[2] );
				
				g.fillRect(endX - scrollX, ((r * 32) + (i << 1)) - scrollY, startX - endX, 2);			
					
			}
		
		}
	}
	
	/**
	 * Draws the baked terrain image at the scroll offset, then moving clouds, the animated water
	 * strip, and a solid fill below the water. Cloud and water positions only advance while the
	 * game is not paused.
	 */
	public final void paint(Graphics g) {
		
		g.drawImage(assets.terrainImage, -scrollX, -scrollY, 0);
		
		int drawX, drawY;
		int type = 0;
		int frame;

		if(GameState.showClouds) {
			
			for(int i = 0; i < clouds.length; i++) {
				
				if(!GameCanvas.paused) clouds[i][0] += clouds[i][2];
				
				// Clouds wrap between -50 and 778, so a cloud leaves one edge and comes back in
				// from the other.
				if(clouds[i][0] > (768 + 10)) clouds[i][0] = -50;
		
				if(clouds[i][0] < -50) clouds[i][0] = 768 + 10;
				
				frame = 0;
				
				// Even-indexed clouds use frame 1 and odd ones frame 0, which alternates the two
				// shapes.
				if(i % 2 == 0) frame = 1;
				
				drawX = clouds[i][0] - scrollX;
				drawY = clouds[i][1] - scrollY;
 
				if(drawX >= -GameState.cloudSprite.frameWidth && drawX <= GameCanvas.screenWidth) {
				
					if(drawY >= -GameState.cloudSprite.frameHeight && drawY <= GameCanvas.screenHeight) {
						
						GameState.cloudSprite.drawFrame(g, frame, drawX, drawY);
				
					}
				}
			}
		}
		
		// Adds the frame time. Each time the total passes 80 the water frame advances, cycling
		// through 0 to 5.
		if(!GameCanvas.paused) animTimer += canvas.frameTime;

		if(animTimer > 80) {
			
			animTimer = 0;
						
			animFrame++;
		}

		if(animFrame > 5) animFrame = 0;
		
		type = animFrame;
		
		// Culling reuses the cloud sprite's size. Each visible column draws the next water frame,
		// so neighbouring columns are out of phase.
		for(int col = 0; col < 24; col++) {
			
			drawX = (col * 32) - scrollX;
			drawY = groundY - scrollY;
			
			if(drawX >= -GameState.cloudSprite.frameWidth && drawX <= GameCanvas.screenWidth) {
				
				if(drawY >= -GameState.cloudSprite.frameHeight && drawY <= GameCanvas.screenHeight) {		
					
					GameState.waterSprite.drawFrame(g, type, drawX, drawY);
					
					if(++type > 5) type = 0;
				}
			}
		}
		
			// Fills the screen below the water strip. For example, with scrollY 100, screen height
			// 320 and groundY 368, the remainder is 36, so a 36-pixel band is filled from y 284.
			if(scrollY + GameCanvas.screenHeight > groundY + 16) {
				
				
			int remainder = (scrollY + GameCanvas.screenHeight) - groundY - 16;
			
			g.setColor(0x7f80e1);
			
			g.fillRect(0, GameCanvas.screenHeight - remainder, GameCanvas.screenWidth, remainder);
			
		}
	}
	
	/**
	 * Builds a hill-shaped list of Vector2 heights. For (64, 704, 352, 24): xChange is 26 and the
	 * slope step is 352/12 + 8 = 37, so heights are 0, 74, 148, 222, 296 and then 352, which is
	 * capped.
	 */
	private static Vector makeCurve(int startX, int endX, int maxHeight, int dropFrames) {

		int xChange = (endX - startX) / dropFrames;
		
		int temp2 = maxHeight / (dropFrames >> 1);
			
		temp2 += 8;
		
		int x = 0; 
		int y = 0;
		
		Vector points;
		points = new Vector();
		
		for(int j = 0; j < (dropFrames >> 1); j++) {
				
			x = startX + (xChange * j);
			y = temp2 * j;
			y <<= 1;
			
			if(y > maxHeight) y = maxHeight;
			
			points.addElement(new Vector2(x, y));
		}
		
		// Walks back from the far end with mirrored heights and skips the middle index. Of the 23
		// points, the last 11 run in descending x from 662 down to 402.
		for(int j = dropFrames-1; j > (dropFrames >> 1); j--) {
				
			x = startX + (xChange * j);
			y = temp2 * (dropFrames - j);
			y <<= 1;
			
			if(y > maxHeight) y = maxHeight;
			
			points.addElement(new Vector2(x, y));
		}
		
		return points;
	}
	
	/**
	 * Changes the given points in place and returns them in a new Vector. First each height is
	 * moved to a random value between half of it and five quarters of it, for example 352 becomes
	 * a value from 176 to 440. Then each point is pulled toward its neighbours.
	 */
	private Vector smooth(Vector curve) {
		
		Vector2 point;

		int temp2, temp3;

		temp2 = temp3 = 0;
		
		Vector temp = new Vector();
		Vector output = new Vector();
		
		for(int i = 0; i < curve.size(); i++) {
			
			point = (Vector2)curve.elementAt(i);		
			
			temp2 = point.y + (point.y >> 2);
			temp3 = point.y - (point.y >> 1);
			
			point.y = assets.random(temp3, temp2);
			
			temp.addElement(point);
		}
		
		for(int i = 0; i < temp.size(); i++) {
			
			point = (Vector2)temp.elementAt(i);
			
			Vector2 previous = point;
			Vector2 next = point;
			Vector2 current = point;
			
			// Uses i-1 > 0, so index 1 treats itself as the previous point. Points already
			// adjusted in this loop feed into later ones.
			if(i-1 > 0) 
				previous = (Vector2)temp.elementAt(i-1);
			
			if(i+1 < temp.size()) 
				next = (Vector2)temp.elementAt(i+1);

			temp2 = next.y - previous.y;
			
			// Subtraction binds before the shift, so this adds (next - previous - current) / 2.
			// For example, previous 100, current 200 and next 150 give 200 + (-150 >> 1) = 125.
			current.y += temp2 - current.y >> 1;
			
			output.addElement(current);					
		}	
		
		return output;
	}
	
	/**
	 * Stacks type 3 craters down one column point. It starts at y 336 and moves up in 32-pixel
	 * steps while y is below 384 minus the point's height, shifting each crater up to 32 pixels
	 * left or right at random.
	 */
	private void dropPieces(int startI, int endI) {
		if(startI < 0) return;
		// If the range passes the end of the list, nothing is placed. With 23 points, the call for
		// index 22 returns at once.
		if(endI > columns.size()) return;
		
		short x;
		short startY = 336;
		
		Vector2 vec;
		
		for(int i = startI; i < endI; i+=2) {
			
			vec = (Vector2)columns.elementAt(i);
			
			for(int y = startY; y > ((12 << 5) - vec.y); y-=32) {
				
				
				if(assets.random(0, 2) == 1) {
					
					x = (short)(vec.x + assets.random(0, 32));
					
					tryPlacePiece(x, (short)y, (byte)3, true);
					
				}
				else {
					
					x = (short)(vec.x - assets.random(0, 32));
					
					tryPlacePiece(x, (short)y, (byte)3, true);
					
				}
			}
		}
	}
	
	/**
	 * Advances the main generator by one stage per call and returns the new buildStep. Shapes are
	 * stamped by clearing bits, then stage 43 inverts the whole bitmap so stamped areas become set
	 * (terrain) and later stamps cut holes. It finishes by returning 500.
	 */
	public final int stepBuild() {
		
		short x, y;
		int temp = 0;
		
		Vector2 vec;
				
			// Stage 0 makes the column curve and lays a forced row of type 3 craters along y 336,
			// from x 96 to 672.
			if(buildStep == 0) {
				
				columns = makeCurve(64, 704, 352, 24);
				
				columns = smooth(columns);
				
				for(x = 96; x < 704; x+=32) {					
						
						tryPlacePiece(x, (short)336, (byte)3, true);
						
				}	
				
				buildStep++;	
				return buildStep;
			}
			
			// Stage 1 places a type 2 disc at each column's height, measured up from the 384-pixel
			// bottom, with heights under 32 raised to 32.
			if(buildStep == 1) {
				
				for(int i = 0; i < columns.size(); i++) {
					
					vec = (Vector2)columns.elementAt(i);
					
					if(vec.y < 32) vec.y = 32;
					
					tryPlacePiece((short)vec.x, (short)((12 << 5) - vec.y), (byte)2, true);		
					
				}
				
				buildStep++;
				return buildStep;
			}
			
		// Stages 2 to 42 handle one even-indexed column per call. For example, buildStep 2 calls
		// dropPieces(0, 2), then buildStep becomes 4.
		if(buildStep > 1 && buildStep < 43) {
			
			dropPieces(buildStep-2, (buildStep+2)-2);
			
				buildStep += 2;
				
				// Stepping by 2 from 42 gives 44, so it is clamped to land exactly on stage 43.
				if(buildStep > 43) buildStep = 43;
			
			return buildStep;
			
		}
		
		if(buildStep == 43) {	
			
			
			for(int i = 0; i < 24; i+=2) {		
				
				for(int j = 0; j < 12; j+=2) {
					
					// Reclassifies tiles on a 2-tile grid. Each call covers a 7 by 7 tile area, so
					// together the calls reach every tile.
					clearAround((short)(i * 32), (short)(j * 32));
				}
			}
		
			// Flips every bit, the same as occupancy = ~occupancy, so stamped cells become set and
			// untouched cells become cleared.
			for(int i = 0; i < 192; i++) {		
				
				for(int j = 0; j < 12; j++) {
					
					for(int row = 0; row < (32); row++) {
						
						if((occupancy[i][j] & 
							(1 << row)) == (1 << row)) occupancy[i][j] &= ~(1 << row);
						
						else occupancy[i][j] |= (1 << row);
					}
				}
			}
			
			buildStep++;	
			return buildStep;
		}
		
		// Swaps the tile classes to match the inversion. Tiles that were fully stamped (0) get a
		// weighted random image marked as detailed, untouched tiles (positive) become empty, and
		// partial tiles are left as they are.
		if(buildStep == 44) {
			
			int i = 0, j = 0;
			int weight = 39;
			
			for(int k = 0; k < 288; k++) {		
				
				if(tiles[j][i] == 0) {
					
					int asdf = assets.random(0, weight);
					
					tiles[j][i] = (byte)-tileWeights[asdf];
					
				}
				else if(tiles[j][i] > 0) {
					
					tiles[j][i] = 0;
					
				}
				
				if(++i == 24) {
					i = 0;
					j++;		
				}
			}
			
			buildStep++;	
			return buildStep;
		}
				
			if(buildStep == 45) {
				
				// Near the horizontal middle, every 8 pixels, scans down from the top to the first
				// set cell and cuts a type 2 disc there. The upper bound of the x loop calls
				// random again on each test.
				for(x = (short)(384 - assets.random(48, 64)); x < (384 + assets.random(48, 64)); x+=8) {		
					
					for(y = 0; y < 288; y+=8) {
						
						if(!isSolid(x, y)) {
							
							tryPlacePiece(x, y, (byte)2, true);
							break;
						}                                                              
					}
				}
				
				buildStep++;	
				return buildStep;
			}
			
			// One column per call from stage 46 on. For each column it scans down in 4-pixel steps
			// to the first set cell and cuts a small type 1 hole there. One time in four it adds
			// three more holes that zigzag below it.
			if(buildStep < 46 + (columns.size())) {
				
			for(int k = buildStep - 46; k < (buildStep-46)+1; k++) {
				
                    vec = (Vector2)columns.elementAt(k);
					
					if(vec.y < 32) vec.y = 32;
					                   
                    for(int l = 0; l < (12 << 5); l+=4) {
						
						if(isSolid((short)vec.x, (short)l)) continue;

						tryPlacePiece((short)vec.x, (short)l, (byte)1, true);
						
						if(assets.random(0, 3) == 2) {
							
							tryPlacePiece((short)(vec.x-2), (short)(l+4), (byte)1, true);
							tryPlacePiece((short)(vec.x+2), (short)(l+8), (byte)1, true);
							tryPlacePiece((short)vec.x, (short)(l+12), (byte)1, true);
							
						}
						break;
						
                    }
				
			}
			
				buildStep++;	
				return buildStep;
		}
		
        // Stage 46 + size matches no branch and only increments buildStep. This stage scans each
        // 32-pixel band from the left to its first set cell and, one time in four, cuts five type
        // 2 discs stepping right and drifting upward.
        if(buildStep == 47 + (columns.size())) {
			
			for(int row = 0; row < 352; row+=32) {
				
                for(int k = 32; k < 736; k+=4) {
					
					if(isSolid((short)k, (short)row)) continue;
					
					if(assets.random(0, 3) == 2) {
						
						int pieceY = row;
						
						for(int m = 0; m < 5; m++) {

							temp = assets.random(0, 4);
							pieceY -= temp;
							
							tryPlacePiece((short)( k + (m << 2) ), (short)pieceY, (byte)2, true);
							
						}
						
						// Skips the next two bands. The break that follows ends the scan for this
						// band whether or not anything was placed.
						row += 64;
						
					}
					break;
					
				}
			}
            
			buildStep++;	
			return buildStep;
		}
		
        // The same as the previous stage, but scanning each band from the right edge leftward.
        if(buildStep == 48 + (columns.size())) {
			
			for(int row = 0; row < 352; row+=32) {
				
                for(int k = 736; k > 32; k-=4) {
					                        
                    if(isSolid((short)k, (short)row)) continue;
					
					if(assets.random(0, 3) == 2) {
						
						int pieceY = row;
						
						for(int m = 0; m < 5; m++) {
							
							temp = assets.random(0, 4);
							pieceY -= temp;
							
							tryPlacePiece((short)(k - (m << 2)), (short)pieceY, (byte)2, true);
							
						}
						
						row += 64;
						
					}
					break;
				}
			}
			
			buildStep++;	
			return buildStep;
		}

        // Releases the curve and marks the build finished.
        if(buildStep == 49 + (columns.size())) {
			
            columns = null;
			
			buildStep = 500;
			return buildStep;
        }
        
		buildStep++;
		
        return buildStep;
    }

    /**
     * An alternative generator that handles one tile column per call. It places three type 2 discs
     * near baseY, 2*baseY and 3*baseY, each moved by 0, 16 or -16. After 24 columns it
     * reclassifies the tiles, rebakes the image and returns 500.
     */
    public final int stepSpread() {

        // baseY is drawn fresh on each call, so the three layers move up and down from column to
        // column.
        short baseY = (short)assets.random(62, 82);
		int[] offsets = {0, 16, -16};
        
		if(buildStep < 24) {
			
			for(int i = buildStep; i < buildStep+1; i++) {
					
					tryPlacePiece((short)(15 + (i * 32)), (short)(baseY + offsets[assets.random(0, 2)]), (byte)2, true);
					tryPlacePiece((short)(15 + (i * 32)), (short)((baseY << 1) + offsets[assets.random(0, 2)]), (byte)2, true);
					tryPlacePiece((short)(15 + (i * 32)), (short)((baseY * 3) + offsets[assets.random(0, 2)]), (byte)2, true);
				
			}
			
			buildStep++;
			
			return buildStep;
			
		}
		
		for(int i = 0; i < 24; i+=2) {		
			
			for(int j = 0; j < 12; j+=2) {
				
				clearAround((short)(i * 32), (short)(j * 32));
			}
		}

		renderAll();
		
		buildStep = 500;
		
        return buildStep;
		
    }
	
	/**
	 * Places two objects of the theme's main type and two of a second type. Each goes through
	 * placeUntilFit, so any of them may be skipped.
	 */
	public final void spawnForTheme() {
	
		Terrain self = this;
		
		switch(theme) {
	
			case 0:
				self.placeUntilFit((byte)4);
				self.placeUntilFit((byte)4);
				self.placeUntilFit((byte)13);
				self.placeUntilFit((byte)13);
				break;
	
		case 1:
				self.placeUntilFit((byte)5);
				self.placeUntilFit((byte)5);
				self.placeUntilFit((byte)14);
				self.placeUntilFit((byte)14);
				break;
			
		case 2:
	
				self.placeUntilFit((byte)6);
				self.placeUntilFit((byte)6);
				self.placeUntilFit((byte)15);
				self.placeUntilFit((byte)15);
				break;
			
		case 3:
	
				self.placeUntilFit((byte)7);
				self.placeUntilFit((byte)7);
				self.placeUntilFit((byte)16);
				self.placeUntilFit((byte)16);
				break;
			
		case 4:
	
				self.placeUntilFit((byte)12);
				self.placeUntilFit((byte)12);
				self.placeUntilFit((byte)17);
				self.placeUntilFit((byte)17);
				break;
		
				
		}
	
	}
	
	/**
	 * Tries random points in x 96 to 636 and y 132 to 288, without forcing, until tryPlacePiece
	 * accepts one. It gives up after the counter passes 100, so it stops quietly after 101 failed
	 * tries.
	 */
	private void placeUntilFit(byte theme) {
			
		short x, y;
		byte i = 0;
		
		boolean temp = false;
	
		while(!temp) {
	
				i++;
								
				x = (short)assets.random(96, 636);
				y = (short)assets.random(132, 288);
				
				temp = tryPlacePiece(x, y, theme, false);
				
				if(i > 100) temp = true;
			
		}
	
	}
		
	/**
	 * Draws only the tiles that overlap the screen, with one extra tile of margin on each side,
	 * clamped to the 24 by 12 grid. For example, scrollX 100 gives startX 2.
	 */
	public final void drawTiles(Graphics g) {
		
		int startX = (scrollX / 32) - 1;
		int startY = (scrollY / 32) - 1;
		
		int endX = (Math.abs(scrollX + GameCanvas.screenWidth) / 32) + 1;
		int endY = (Math.abs(scrollY + GameCanvas.screenHeight) / 32) + 1;
		
		if(endX > 24) endX = 24;
		if(endY > 12) endY = 12;
		if(startX < 0) startX = 0;
		if(startY < 0) startY = 0;
		
		for(int y = startY; y < endY; y++) {
			for(int x = startX; x < endX; x++) {
			
				if(tiles[y][x] != 0) {		
					
					if(tiles[y][x] < 0) {
						
						g.drawImage(assets.tileImages[-tiles[y][x]], (x * 32) - scrollX, (y * 32) - scrollY, Graphics.LEFT | Graphics.TOP);
						
						if(drawDetail) drawTileDetail(g, y, x);	
						
					}
					
					else {
					
						g.drawImage(assets.tileImages[tiles[y][x]], (x * 32) - scrollX, (y * 32) - scrollY, Graphics.LEFT | Graphics.TOP);
						
					}
				}
			}
		}	
		
		// With detail on, pieces are left to the baked terrain image, so they are drawn here only
		// when detail is off.
		if(!drawDetail) {
		
			drawPieces(g);
			
		}		
	}
	
	/**
	 * Puts (x, y) near the middle of the screen. The vertical offset is taken from screenWidth
	 * plus 16, and both axes are clamped so the view stays inside the 768-pixel-wide and
	 * 448-pixel-tall world.
	 */
	public final void centerCamera(int x, int y) {
		
		scrollX = x - (GameCanvas.screenWidth / 2);
		scrollY = y - ((GameCanvas.screenWidth / 2) + 16);
		
		if(scrollX < 0) scrollX = 0; 
		if(scrollX > (12 << 6) - GameCanvas.screenWidth) scrollX = (12 << 6) - GameCanvas.screenWidth;
		
		if(scrollY < 0) scrollY = 0;
		if(scrollY > 448 - GameCanvas.screenHeight) scrollY = 448 - GameCanvas.screenHeight;
		
	}
	
	public static int getScrollX() {
		
		return scrollX;
		
	}
	
	public static int getScrollY() {
		
		return scrollY;
		
	}

	/**
	 * Decodes a run-length file into the mask field, wrapping to the next row every width cells. A
	 * non-negative byte is stored once. When the stream ends, reading stops, and any IOException
	 * is ignored, which leaves the mask partly filled.
	 */
	private void loadMask(String file, int width, Class c) {
		
		int maskX, maskY;
		
		maskX = maskY = 0;
		
		byte value;
		byte lastValue = 0;
		
		try {
			
			InputStream is = (InputStream)c.getResourceAsStream(file);
			
			DataInputStream dis = new DataInputStream(is);
			
			while(true) {
				
				try {
					
					value = dis.readByte();
				}
				catch(EOFException e) {
					
					break;
					
				}
				
				// Remembers the stored value so a later negative count can repeat it. For example,
				// 2 followed by -3 writes 2 four times.
				if(value > -1) {
					
					lastValue = value;
					
					mask[maskY][maskX] = value;
					maskX++;									
				}
				else {
					
					// A negative value repeats the previous value that many times
					for(int i = value; i < 0; i++) {
						
						mask[maskY][maskX] = lastValue;
						
						if(++maskX == width) {
							
							maskX = 0;
							maskY++;
						}
					}
				}
				
				if(maskX == width) {
					
					maskX = 0;
					maskY++;

				}
			}
			
			dis.close();
			
			dis = null;
			
		}
		
		catch(IOException e) {
		}
		
		return;
		
	}
	
	/**
	 * Reclassifies the tiles in the 7 by 7 area around the tile holding (x, y). Tiles with no set
	 * cells become empty, full tiles are left alone, and partly set tiles are marked negative so
	 * their detail gets drawn.
	 */
	private void clearAround(short x, short y) {
		
		int cellX, cellY;
		
		cellX = x / 32;
		cellY = y / 32;
		
		int temp = 0;
		
		for(int i = cellY - 3; i < (cellY + 4); i++) {
			
			for(int j = cellX - 3; j < (cellX + 4); j++) {
				
				if(i < 0 || j < 0 || i >= 12 || j >= 24)
				continue;
				
				if(tiles[i][j] == 0) continue;
				
				if((temp = countFilled(j, i)) == 0) {
					
					tiles[i][j] = 0;
					
					continue;	
				}
				
				// 16 by 16 is every cell in the tile, so a fully set tile keeps its plain image.
				if(temp == (16 * 16)) continue;
				
				// Negating marks the tile as detailed without changing which image it uses.
				if(tiles[i][j] > 0) tiles[i][j] = (byte)-tiles[i][j];
				
			}
		}

		return;

	}
	
	/**
	 * Counts the set cells in one tile's 16 by 16 block, giving a value from 0 to 256. Odd columns
	 * read the upper half of the shared int.
	 */
	private static int countFilled(int x, int y) {
		
		int which, count;
		
		count = 0;
	
		which = (x % 2 == 1) ? 16 : 0;
		
		for(int i = 0; i < 16; i++) {
				
			for(int j = which; j < (16 + which); j++) {
				
				if((occupancy[(y * 16) + i][x >> 1] & (1 << j)) == (1 << j))
					count++;
				
			}
		}
		
		return count;
		
	}
	
	/**
	 * Tries to put a shape of the given type at (x, y) and reports whether it was placed. Girders
	 * (8 to 11) need the target bit inside the grid and cleared. Objects need footing below and no overlap with other
	 * objects, and are retiled afterwards.
	 */
	public final boolean tryPlacePiece(short x, short y, byte type, boolean forceIt) {
		
		int tempX, tempY;
		
		tempX = scrollX;
		tempY = scrollY;
		
		// While freshFrame is set, scroll is zeroed for the rest of the call, so all drawing uses
		// world coordinates.
		if(freshFrame) {

			scrollX = 0;
			scrollY = 0;
			
		}
		
		int newX, newY, newX2, newY2;
		
		final int[] widths = {
			0, 0, 0, 0,
			96, 96, 88, 104, 24, 24, 24, 24, 88, 96, 80, 72, 80, 88
		};
		
		final int[] heights = {
			0, 0, 0, 0,
			96, 96, 88, 88, 24, 24, 24, 24, 96, 72, 80, 64, 88, 80
		};
		
		newX = newY = newX2 = newY2 = 0;
		
		int row, col, maskCell;
			
		// Rounds odd coordinates up to even, since each cell covers 2 pixels.
		if(x % 2 == 1) x++;
		if(y % 2 == 1) y++;

		// Pixel-to-cell mapping. For example, x 101 and y 57 become 102 and 58, giving row 29, int
		// 1 and bit 19.
		row = y >> 1;
		col = (x >> 1) / 32;
		maskCell = (x >> 1) - (col * 32);
		
		if(type < 4) {
			
			// Stamps types 0 to 3 when forced or when the target cell is set. The shape is offset
			// by its radius (0, 16, 32 or 48), which centres it, and the X and Y offset tables
			// hold the same values for these types.
			if(forceIt || ((occupancy[row][col] & (1 << maskCell)) == (1 << maskCell))) {
				
				placePiece((short)(x - pieceOffsetX[type]), 
					(short)(y - pieceOffsetX[type]), type);
				
			}
			else {
				
					scrollX = tempX;
					scrollY = tempY;
					
					return false;
				
			}
			
		}
		
		else if(type > 7 && type < 12) {
			
			// Girders are accepted only where the target cell is cleared.
			if(isSolid(x, y)) {
				
					Piece p = new Piece(x, y, type);
					
					objects.addElement(p);
					
					placePiece(p.x, p.y, p.type);
					
					scrollX = tempX;
					scrollY = tempY;
					
					return true;
				
			}
			else {
				
					scrollX = tempX;
					scrollY = tempY;
					
					return false;
				
			}
		}
		
		else {
			
				boolean tempVal = true;
				
				// Objects need a row below the target, so the bottom row refuses them.
				if(row + 1 >= 192) return false;
				
				// Footing check: the four cells, 8 pixels, of the row just below must all be set.
				for(int i = 0; i < 4; i++) {
					
					if((occupancy[row + 1][col] & (1 << maskCell)) != (1 << maskCell)) {
						
						tempVal = false;
						break;
					}
					
					if(++maskCell >= 32) {
						
						maskCell = 0;
						
						if(++col >= 12) {
							
							tempVal = false;
							break;
							
						}
					}
				}
				
				// This continues from where the footing check stopped. The next four cells along
				// the same row must all be cleared.
				for(int i = 0; i < 4; i++) {
					
					if((occupancy[row + 1][col] & (1 << maskCell)) == (1 << maskCell)) {
						
						tempVal = false;
						break;
					}
					
					if(++maskCell >= 32) {
						
						maskCell = 0;
						
						if(++col >= 12) {
							
							tempVal = false;
							break;
							
						}
					}
				}

				if(tempVal == true) {
					
						Piece p2;

						for(int k = 0; k < objects.size(); k++) {
							
							p2 = (Piece)objects.elementAt(k);
							
							if(p2.type > 3) {
								
								// Adds the offsets back to recover the point the other object was
								// requested at. Boxes use the widths and heights tables, and
								// touching edges count as overlap.
								newX = p2.x + pieceOffsetX[p2.type];
								newY = p2.y + pieceOffsetY[p2.type];
								newX2 = x + widths[type];
								
								newY2 = y + heights[type];

								if(x <= newX + widths[p2.type] && newX <= newX2) {
								
									if(y <= newY + heights[p2.type] && newY <= newY2) {
										
										tempVal = false;
										
									}
								}
							}
						}				
				}
				
				if(tempVal == true) {
					
					Piece p = new Piece(x, y, type);
					
					objects.addElement(p);
					
					placePiece(p.x, p.y, p.type);
					
					// Reclassifies nearby tiles right away unless the frame is being built fresh
					// without forceDraw.
					if(forceDraw || !freshFrame) {

						clearAround(x, y);
						
					}
					
					scrollX = tempX;
					scrollY = tempY;
					
					return true;
				}
				else {
					
					scrollX = tempX;
					scrollY = tempY;
					
					return false;
				}
			}
			
			scrollX = tempX;
			scrollY = tempY;
			
			return true;
		}
	
	/**
	 * Writes a shape into occupancy at the cell holding (x, y). Girders and objects apply a mask
	 * file through loadPieceMask. Types 1 to 3 clear the cells of a disc, and the loops stop at
	 * the right edge of the map and skip rows outside it. Shapes are drawn into the terrain image
	 * only while freshFrame is set.
	 */
	private void placePiece(short x, short y, byte type) {		

		int row, col, maskCell;
		int t_H, t_J;
		
		t_H = t_J = 0;
		Image img = null;
		Graphics g = null;
		
		row = y >> 1;
		col = (x >> 1) / 32;
		maskCell = (x >> 1) - (col * 32);
		
		switch(type) {
			
			case 8:
				 
				// Girder masks are 12 by 12 cells, which is 24 pixels.
				loadPieceMask("/theme_girderh.dat", 12, 12, x, y);
		
				if(freshFrame) {
					
					GameState.girderSprite.drawFrame(assets.terrainGraphics, 0, x, y);
					// Resets the clip to the whole 768 by 384 terrain area before any further
					// drawing.
					assets.terrainGraphics.setClip(0, 0, (12 << 6), (12 << 5));
					
				}
				
				break;
			
			case 9:
				 
				loadPieceMask("/theme_girderd.dat", 12, 12, x, y);
		
				if(freshFrame) {
					
					GameState.girderSprite.drawFrame(assets.terrainGraphics, 1, x, y);
					assets.terrainGraphics.setClip(0, 0, (12 << 6), (12 << 5));
					
				}
				
				break;
			
			case 10:
				 
				loadPieceMask("/theme_girderv.dat", 12, 12, x, y);
		
				if(freshFrame) {
					
					GameState.girderSprite.drawFrame(assets.terrainGraphics, 2, x, y);
					assets.terrainGraphics.setClip(0, 0, (12 << 6), (12 << 5));
					
				}
				
				break;
			
			case 11:
				 
				loadPieceMask("/theme_girderd2.dat", 12, 12, x, y);
		
				if(freshFrame) {
					
					GameState.girderSprite.drawFrame(assets.terrainGraphics, 3, x, y);
					assets.terrainGraphics.setClip(0, 0, (12 << 6), (12 << 5));
					
				}
				
				break;
			
			case 4:
				 
				// Object masks range from 44 to 52 cells per side, each cell 2 pixels.
				loadPieceMask("/theme1_obj1.dat", 48, 48, x, y);
		
				if(freshFrame) {
					
					g = assets.terrainGraphics;
					
					img = assets.objectImage1;
					
					g.drawImage(img, x, y, 20);
					
				}
				
				break;	
				
			case 5:
				 
				loadPieceMask("/theme2_obj1.dat", 48, 48, x, y);
		
				if(freshFrame) {
					
					g = assets.terrainGraphics;
					
					img = assets.objectImage2;
					
					g.drawImage(img, x, y, 20);
					
				}
				
				break;
			
			case 6:
				 
				loadPieceMask("/theme3_obj1.dat", 44, 44, x, y);
		
				if(freshFrame) {
					
					g = assets.terrainGraphics;
					
					img = assets.objectImage3;
					
					g.drawImage(img, x, y, 20);
					
				}
				
				break;
			
			case 7:
				 
				loadPieceMask("/theme4_obj1.dat", 44, 52, x, y);
		
				if(freshFrame) {
					
					g = assets.terrainGraphics;
					
					img = assets.objectImage4;
					
					g.drawImage(img, x, y, 20);
					
				}
				
				break;
				
			case 12:
				 
				loadPieceMask("/theme5_obj1.dat", 48, 44, x, y);
		
				if(freshFrame) {
					
					g = assets.terrainGraphics;
					
					img = assets.objectImage5;
					
					g.drawImage(img, x, y, 20);
					
				}
				
				break;
		
			case 1:
				
				for(t_H = 0; t_H < 16; t_H++) {
					
					for(t_J = 0; t_J < 16; t_J++) {
						
						// Java uses only the low 5 bits of an int shift count, so t_J + t_H*16
						// picks the low half on even rows and the high half on odd rows. For
						// example, t_H 3 reads pieceMasks[1] at bit t_J + 16.
						if(inBounds(col, row + t_H, maskCell) && (pieceMasks[t_H / 2] & (1 << t_J + (t_H * 16))) == (1 << t_J + (t_H * 16))) {
							
							// Colours a 2 by 2 block for each cell that is still set before it is
							// cleared. Only the rim of the crater differs from what is already
							// there.
							if(!forceDraw) {
							
								if(freshFrame) {
									
									if((occupancy[row + t_H][col] & (1 << maskCell)) == (1 << maskCell)) {							
										
										// Each channel is the theme colour plus a random amount
										// from 0 to 15, capped at 255.
										int r = (GameState.themeColors[theme][0]) + assets.random(0, 15);
										if(r > 255) r = 255;
										
										int gg = (GameState.themeColors[theme][1]) + assets.random(0, 15);
										if(gg > 255) gg = 255;
										
										int b = (GameState.themeColors[theme][2]) + assets.random(0, 15);
										if(b > 255) b = 255;
										
										assets.terrainGraphics.setColor(r, gg, b);
										
										assets.terrainGraphics.fillRect(x + (t_J * 2), y + (t_H * 2), 2, 2);
										
									}
								}
							}
							occupancy[row + t_H][col] &= ~(1 << maskCell);
						}
						
						// Moves across the shared int boundary. Reaching int 12 means the right
						// map edge, so the rest of the row is skipped.
						if(++maskCell >= 32) {
							
							maskCell = 0;
							
							if(++col >= 12) {
								
								break;
							}
						}
					}
					
					// Resets the horizontal cursor before the next shape row.
					col = (x >> 1) / 32;
					maskCell = (x >> 1) - (col * 32);
					
				}
				
				break;	
							
			case 2:

				// The same pattern as type 1, but with one 32-bit mask per row, giving a 64-pixel
				// disc.
				for(t_H = 0; t_H < 32; t_H++) {
					
					for(t_J = 0; t_J < 32; t_J++) {
						
						if(inBounds(col, row + t_H, maskCell) && (blockMasks[t_H] & (1 << t_J)) == (1 << t_J)) {
							
							if(!forceDraw) {
								
								if(freshFrame) {
									
									if((occupancy[row + t_H][col] & (1 << maskCell)) == (1 << maskCell)) {							
										
										int r = (GameState.themeColors[theme][0]) + assets.random(0, 15);
										if(r > 255) r = 255;
										
										int gg = (GameState.themeColors[theme][1]) + assets.random(0, 15);
										if(gg > 255) gg = 255;
										
										int b = (GameState.themeColors[theme][2]) + assets.random(0, 15);
										if(b > 255) b = 255;
										
										assets.terrainGraphics.setColor(r, gg, b);
										
										assets.terrainGraphics.fillRect(x + (t_J * 2), y + (t_H * 2), 2, 2);
										
									}
								}
							}
							
							occupancy[row + t_H][col] &= ~(1 << maskCell);
						}
						
						if(++maskCell >= 32) {
							
							maskCell = 0;
							
							if(++col >= 12) {
								
								break;
							}
						}
					}
					
					col = (x >> 1) / 32;
					maskCell = (x >> 1) - (col * 32);
					
				}
				
				break;
				
			case 3:

				// Uses the 48 by 48 mask loaded at construction, which makes a 96-pixel crater,
				// through currentMask.
				for(t_H = 0; t_H < 48; t_H++) {
					
					for(t_J = 0; t_J < 48; t_J++) {
						
						if(inBounds(col, row + t_H, maskCell) && currentMask[t_H][t_J] == 1) {
							
							if(!forceDraw) {
								
								if(freshFrame) {
									
									if((occupancy[row + t_H][col] & (1 << maskCell)) == (1 << maskCell)) {							
										
										int r = (GameState.themeColors[theme][0]) + assets.random(0, 15);
										if(r > 255) r = 255;
										
										int gg = (GameState.themeColors[theme][1]) + assets.random(0, 15);
										if(gg > 255) gg = 255;
										
										int b = (GameState.themeColors[theme][2]) + assets.random(0, 15);
										if(b > 255) b = 255;
										
										assets.terrainGraphics.setColor(r, gg, b);
										
										assets.terrainGraphics.fillRect(x + (t_J * 2), y + (t_H * 2), 2, 2);
										
									}
								}
							}
							
							occupancy[row + t_H][col] &= ~(1 << maskCell);
						}
						
						if(++maskCell >= 32) {

							maskCell = 0;
							
							if(++col >= 12) {
								
								break;
							}
						}
					}
					
					col = (x >> 1) / 32;
					maskCell = (x >> 1) - (col * 32);
					
				}
				
			break;
							
		}
		
		// Drops the scratch mask. currentMask still holds the constructor's array.
		mask = null;
		System.gc();
		
		return;
		
	}
	
	/**
	 * For girder types, loads the girder mask and reports false if any cell marked 2 lands on a
	 * set occupancy bit. Other types return true without any check.
	 */
	public final boolean isClearFor(short x, short y, byte type) {
		
		int row, col, maskCell;
		
		row = y >> 1;
		col = (x >> 1) / 32;
		maskCell = (x >> 1) - (col * 32);
		
		boolean clear = true;
	
		switch(type) {
			
			case 8:
				
				mask = new byte[12][12];
		
				loadMask("/theme_girderh.dat", 12, getClass());
					
				for(int i = 0; i < 12; i++) {
							
					for(int j = 0; j < 12; j++) {
						
						if(inBounds(col, row + i, maskCell) && mask[i][j] == 2) {
							if((occupancy[row + i][col] & (1 << maskCell)) == (1 << maskCell)) {
								
								clear = false;
								
							}
						}
					
						if(++maskCell >= 32) {
							
							maskCell = 0;
							
							if(++col >= 12) {
								
								break;
								
							}
						}
					}
					
					col = (x >> 1) / 32;
					maskCell = (x >> 1) - (col * 32);
					
				}
				
			break;
			
			case 9:
				
				mask = new byte[12][12];
		
				loadMask("/theme_girderd.dat", 12, getClass());
					
				for(int i = 0; i < 12; i++) {
							
					for(int j = 0; j < 12; j++) {
						
						if(inBounds(col, row + i, maskCell) && mask[i][j] == 2) {
							if((occupancy[row + i][col] & (1 << maskCell)) == (1 << maskCell)) {
								
								clear = false;
								
							}
						}
					
						if(++maskCell >= 32) {
							
							maskCell = 0;
							
							if(++col >= 12) {
								
								break;
								
							}
						}
					}
					
					col = (x >> 1) / 32;
					maskCell = (x >> 1) - (col * 32);
					
				}
				
			break;
			
			case 10:
				
				mask = new byte[12][12];
		
				loadMask("/theme_girderv.dat", 12, getClass());
					
				for(int i = 0; i < 12; i++) {
							
					for(int j = 0; j < 12; j++) {
						
						if(inBounds(col, row + i, maskCell) && mask[i][j] == 2) {
							if((occupancy[row + i][col] & (1 << maskCell)) == (1 << maskCell)) {
								
								clear = false;
								
							}
						}
					
						if(++maskCell >= 32) {
							
							maskCell = 0;
							
							if(++col >= 12) {
								
								break;
								
							}
						}
					}
					
					col = (x >> 1) / 32;
					maskCell = (x >> 1) - (col * 32);
					
				}
				
			break;
			
			case 11:
				
				mask = new byte[12][12];
		
				loadMask("/theme_girderd2.dat", 12, getClass());
					
				for(int i = 0; i < 12; i++) {
							
					for(int j = 0; j < 12; j++) {
						
						if(inBounds(col, row + i, maskCell) && mask[i][j] == 2) {
							if((occupancy[row + i][col] & (1 << maskCell)) == (1 << maskCell)) {
								
								clear = false;
								
							}
						}
					
						if(++maskCell >= 32) {
							
							maskCell = 0;
							
							if(++col >= 12) {
								
								break;
								
							}
						}
					}
					
					col = (x >> 1) / 32;
					maskCell = (x >> 1) - (col * 32);
					
				}
				
			break;
			
		}
		
		mask = null;
		System.gc();
		
		return clear;

	}
	
	/**
	 * Applies a mask file at the cell holding (x, y). Mask value 1 clears a cell, 2 sets it, and
	 * any other value leaves it unchanged. Here width is the row count and height is the row
	 * length passed to loadMask.
	 */
	private void loadPieceMask(String file, int width, int height, short x, short y) {

		int row, col, maskCell;
		
		row = y >> 1;
		col = (x >> 1) / 32;
		maskCell = (x >> 1) - (col * 32);
	
		mask = new byte[width][height];

		loadMask(file, height, this.getClass());
		
		for(int i = 0; i < width; i++) {
					
			for(int j = 0; j < height; j++) {
				
				if(inBounds(col, row + i, maskCell)) {
					if(mask[i][j] == 1) {
						occupancy[row + i][col] &= ~(1 << maskCell);
					}
					else if(mask[i][j] == 2) {
						occupancy[row + i][col] |= (1 << maskCell);
					}
				}
				if(++maskCell >= 32) {
					
					maskCell = 0;
					
					if(++col >= 12) {
						
						break;
						
					}
				}
			}
			
			col = (x >> 1) / 32;
			maskCell = (x >> 1) - (col * 32);
			
		}
		
		return;
		
	}
	
	/**
	 * Returns true only when (x, y) is inside the map and its occupancy bit is cleared. Points
	 * outside the map return false.
	 */
	public static boolean isSolid(short x, short y) {
	
		int row = y >> 1;
		int col = (x >> 1) / 32;
		int maskCell = (x >> 1) - (col * 32);
		
		boolean temp = false;
		
		if(inBounds(col, row, maskCell)) { 
			
			if((occupancy[row][col] & (1 << maskCell)) != (1 << maskCell))
				
				temp = true;
				
		}
		
		return temp;
		
	}
	
	/**
	 * Draws each piece at the current scroll, in the order the pieces were added.
	 */
	private void drawPieces(Graphics g) {
		
		Piece p;
		
		for(int k = 0; k < objects.size(); k++) {
			
			p = (Piece)objects.elementAt(k);
			
			p.draw(g, (short)scrollX, (short)scrollY);
			
		}
		
	}
	
	/**
	 * A placed object or girder. It stores the drawing corner, which is the requested point minus
	 * the per-type offset.
	 */
	private class Piece {
		
		public short x, y;
		public byte type;
		
		Piece(short x, short y, byte initType) {	
			
			x -= pieceOffsetX[initType];
			y -= pieceOffsetY[initType];
			
			this.x = x;
			this.y = y;
			
			type = initType;
			
		}
		
		/**
		 * Girders draw a frame of the girder sprite. Types 4 to 7 and 12 draw the matching object
		 * image, and any other type draws nothing.
		 */
		public final void draw(Graphics g, short scrollX, short scrollY) {
			
			Image spriteSheet = null;
			
			int drawX = this.x - scrollX;
			int drawY = this.y - scrollY;
			
			switch(this.type) {
				
				case 4:
					
					spriteSheet = getAssets(Terrain.this).objectImage1;
					
				break;
							
				case 5:
					
					spriteSheet = getAssets(Terrain.this).objectImage2;
					
				break;
				
				case 6:
					
					spriteSheet = getAssets(Terrain.this).objectImage3;
					
				break;
				
				case 7:
					
					spriteSheet = getAssets(Terrain.this).objectImage4;
					
				break;
				
				case 8:
					
					GameState.girderSprite.drawFrame(g, 0, drawX, drawY);
					return;
					
				case 9:
					
					GameState.girderSprite.drawFrame(g, 1, drawX, drawY);
					return;
					
				case 10:
					
					GameState.girderSprite.drawFrame(g, 2, drawX, drawY);
					return;
					
				case 11:
					
					GameState.girderSprite.drawFrame(g, 3, drawX, drawY);
					return;
					
				case 12:
					
					spriteSheet = getAssets(Terrain.this).objectImage5;
					
				break;
				
				default:
					
					return;
			
			}
			
			g.drawImage(spriteSheet, drawX, drawY, Graphics.LEFT | Graphics.TOP);

		}
		
	}
	
	/**
	 * Rebuilds a level with theme 0 or 1. Tile rows 0 and 1 keep their old values, and occupancy
	 * has its top 32 rows (64 pixels) cleared and all other rows fully set.
	 */
	public final void resetLevel() {
		
		Terrain self;
		Image img;
		
		theme = (byte)assets.random(0, 1);
		GameState.showClouds = true;

		levelIndex = 1;
		
		forceDraw = true;
		
		switch(theme) {
			
			case 0:
				
				img = assets.tileSheet1;
			
			break;
			
			case 1:
				
				img = assets.tileSheet2;
			
			break;
			
			case 2:
				
				img = assets.tileSheet3;
			
			break;
			
			case 3:
				
				img = assets.tileSheet4;
			
			break;
			
			case 4:
				
				img = assets.tileSheet5;
			
			break;
			
			default:
				
				self = this;
				img = self.assets.tileSheet1;
				
			break;
		}
		
		assets.tileImages = GameState.sliceImage(img, 0, 0, GameState.tileSheetWidth, GameState.tileSheetHeight, 32, 32);
		
		// Starts at row 2, leaving the top two tile rows as they were.
		for(int A = 2; A < 12; A++) {
			for(int B = 0; B < 24; B++) {
			
				int asdf = assets.random(0, 39);
				
				tiles[A][B] = tileWeights[asdf];
			}
		}
		
		for(int A = 0; A < 192; A++) {
			for(int B = 0; B < 12; B++) {
			
				if(A < 32) occupancy[A][B] = 0;
				else occupancy[A][B] = -1;
			
			}
		}
		
		for(int A = 0; A < clouds.length; A++) {
			
			clouds[A][0] = assets.random(0, 768);
			clouds[A][1] = assets.random(0, 16);
			
			if(assets.random(0, 1) == 1) {
				
				clouds[A][2] = assets.random(1, 2);
				
			}
			else {
				
				clouds[A][2] = -assets.random(1, 2);
				
			}
		}
		
		objects = new Vector();
		
		levelIndex = 1;
		
		columns = null;
		
	}
	
	/**
	 * Checks the ranges 0 to 191 for the row, 0 to 11 for the int and 0 to 31 for the bit.
	 */
	public static boolean inBounds(int col, int row, int mask) {
		
		boolean inBounds = false;
		
		if(row >= 0 && row < 192) {
			
			if(col >= 0 && col < 12) {
				
				 if(mask >= 0 && mask < 32) inBounds = true;
				
			}
		}
		
		return inBounds;

		
	}

	/**
	 * A third generator. Stages 0 to 5 lay type 2 discs in rows at y 62 + 32*step, over columns
	 * step to 23-step, so each row is narrower than the one above. For example, stage 5 covers
	 * columns 5 to 18 at y 222.
	 */
	public final int stepFill() {
		short baseX = (short)buildStep;
		short baseY = (short)(62 + (buildStep * 32));
		
		if(buildStep < 6) {
			
			for(int i = baseX; i < 24 - buildStep; i++) {
					
					tryPlacePiece((short)((i * 32) + 15), (short)baseY, (byte)2, true);
				
			}
			
			buildStep++;
			
			return buildStep;
			
		}
		
		// Stages 6 to 17 cut a two-disc-wide vertical shaft at x 368 and 400, one 32-pixel level
		// per call, from y 0 to 352.
		if(buildStep < 18) {
			
			for(int i = 0; i < 2; i++) {
					
					tryPlacePiece((short)(368 + ((i) * 32)), (short)((buildStep - 6) * 32), (byte)2, true);
				
			}
			
			buildStep++;
			
			return buildStep;
			
		}
		
		// Reclassifies every tile, finishes the build and puts the water back at 368.
		for(int i = 0; i < 24; i+=2) {		
			
			for(int j = 0; j < 12; j+=2) {
				
				clearAround((short)(i * 32), (short)(j * 32));
			}
		}
		
		buildStep = 500;
		
		groundY = 368;
		
		return buildStep;
	}
	
	/**
	 * Runs a 2-second transition that must be polled each frame. The first call starts the clock,
	 * creates a selected Actor with no sprite and saves groundY. Later calls raise the water by up
	 * to 20 pixels and return true once the time is up.
	 */
	public final boolean isTransitionDone() {
		// A startTime of 0 means no transition is running. It is set back to 0 when the transition
		// ends, so the next call starts a new one.
		if(startTime == 0) {
			startTime = System.currentTimeMillis(); // Records the start time
			GameScreen.selectedSprite = new Actor(canvas, assets, 6, 384, groundY, 100, (byte)0);
			GameScreen.selectedSprite.sprite = null;
			savedGroundY = groundY;
			return false;
		}
		else {
			long difference = (startTime + 2000) - System.currentTimeMillis();
			if(difference <= 0) {
				startTime = 0;
				return true;
			}
			// Moves groundY from the saved value toward 20 pixels above it, according to how much
			// of the 2000 milliseconds has passed.
			groundY = GameState.interpolate(System.currentTimeMillis(), startTime, 2000, savedGroundY, savedGroundY - 20);
		}
		return false;
	}
	
	/**
	 * Gives the inner Piece class access to the owning instance's private assets.
	 */
	public static GameState getAssets(Terrain instance) {
		return instance.assets;
	}
	
}

/*
 * Builds and draws the ground of one of four maps on a 176 column field. The constructor turns the
 * chosen map's breakpoint profile into a ground height for each column, marks every tree cell as
 * present and loads that map's AI tank settings and images, and create keeps the result in the
 * static current. draw paints the background images, then sky from the top of each column down to
 * its ground height, then the trees, and last paints sky over tree cells whose state is 0.
 * setColumnHeight and setFillCell change heights and cells between frames, and the next draw shows
 * the change.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TerrainMap {
	/**
	 * One color per map index, used both for the sky columns and for erased tree cells.
	 */
	public static final int[] skyColors = new int[] {
		3964910, 3964910, 3964910, 3964910
	};
	/**
	 * For each map, the top left corner (x, y) of each tree; a tree's index here is also its index
	 * in fillGrid.
	 */
	public static final int[][][] treeSpots = new int[][][] {
		{
			{
				43, 103
			},
			{
				67, 109
			},
			{
				99, 105
			}
		},
		{
			{
				43, 109
			},
			{
				132, 116
			}
		},
		{
			{
				49, 110
			},
			{
				98, 107
			},
			{
				120, 115
			}
		},
		{
			{
				54, 107
			},
			{
				114, 119
			}
		}
	};
	// 保存树填充信息
	public int[][][] fillGrid = null;
	/**
	 * For each map, breakpoints (x, y) in rising x; each y holds from its x up to the next
	 * breakpoint's x, and the last one holds to column 175.
	 */
	public static final int[][][] terrainProfile = new int [][][] {
		{
			{
				0, 138
			},
			{
				9, 137
			},
			{
				27, 136
			},
			{
				45, 135
			},
			{
				47, 132
			},
			{
				48, 131
			},
			{
				50, 130
			},
			{
				56, 132
			},
			{
				58, 132
			},
			{
				59, 132
			},
			{
				61, 133
			},
			{
				62, 134
			},
			{
				63, 135
			},
			{
				65, 138
			},
			{
				91, 136
			},
			{
				101, 134
			},
			{
				107, 132
			},
			{
				150, 131
			}
		},
		{
			{
				0, 105
			},
			{
				12, 103
			},
			{
				16, 101
			},
			{
				30, 100
			},
			{
				36, 99
			},
			{
				41, 96
			},
			{
				49, 93
			},
			{
				51, 91
			},
			{
				53, 89
			},
			{
				55, 87
			},
			{
				57, 86
			},
			{
				76, 84
			},
			{
				80, 83
			},
			{
				82, 80
			},
			{
				84, 77
			},
			{
				85, 73
			},
			{
				86, 70
			},
			{
				88, 68
			},
			{
				90, 76
			},
			{
				92, 65
			},
			{
				99, 66
			},
			{
				101, 69
			},
			{
				103, 71
			},
			{
				105, 72
			},
			{
				107, 74
			},
			{
				109, 79
			},
			{
				113, 81
			},
			{
				115, 86
			},
			{
				117, 89
			},
			{
				121, 91
			},
			{
				124, 94
			},
			{
				132, 96
			},
			{
				134, 99
			},
			{
				135, 103
			},
			{
				164, 100
			},
			{
				168, 101
			},
			{
				172, 103
			}
		},
		{
			{
				0, 107
			},
			{
				20, 105
			},
			{
				23, 103
			},
			{
				38, 102
			},
			{
				40, 101
			},
			{
				42, 99
			},
			{
				44, 97
			},
			{
				46, 95
			},
			{
				48, 93
			},
			{
				50, 92
			},
			{
				52, 94
			},
			{
				54, 95
			},
			{
				58, 94
			},
			{
				60, 90
			},
			{
				62, 86
			},
			{
				64, 84
			},
			{
				66, 80
			},
			{
				71, 73
			},
			{
				73, 71
			},
			{
				82, 73
			},
			{
				84, 76
			},
			{
				86, 79
			},
			{
				88, 82
			},
			{
				90, 85
			},
			{
				92, 88
			},
			{
				94, 91
			},
			{
				96, 94
			},
			{
				111, 96
			},
			{
				113, 97
			},
			{
				115, 99
			},
			{
				117, 100
			},
			{
				129, 101
			},
			{
				132, 102
			},
			{
				135, 104
			},
			{
				141, 106
			}
		},
		{
			{
				0, 140
			},
			{
				10, 137
			},
			{
				30, 134
			},
			{
				79, 134
			},
			{
				81, 136
			},
			{
				84, 140
			},
			{
				90, 140
			},
			{
				92, 142
			},
			{
				95, 145
			},
			{
				100, 145
			},
			{
				102, 147
			},
			{
				105, 149
			},
			{
				140, 149
			},
			{
				142, 151
			},
			{
				145, 153
			},
			{
				148, 156
			}
		}
	};
	/**
	 * Added to every profile y of the same map, so map 1 and map 2 ground sits 40 pixels lower
	 * than its table says.
	 */
	public static final int[] terrainOffsets = new int[] {
		-3, 40, 40, -3
	};
	/**
	 * Y of the ground's top for each screen column; larger values mean lower ground, and draw
	 * fills sky from 0 down to this value.
	 */
	public int[] columnHeights = new int[176];
	public int[] aiTankX = new int[2];
	public int[] aiTankAngle = new int[2];
	public int aiBasePower;
	private Image groundImage = null;
	private Image decorImage = null;
	private Image treeImage = null;
	public static TerrainMap current;

	/**
	 * mapIndex must be 0 to 3, since every table has four entries; a larger index throws on the
	 * first array access.
	 */
	private TerrainMap(int mapIndex) {
		System.out.println("map init");
		// Fills columns between breakpoints with the earlier breakpoint's height. Map 0 example:
		// (50,130) then (56,132) with offset -3 give columns 50 to 55 a height of 127.
		for(int i = 0; i < terrainProfile[mapIndex].length - 1; i++)
			for(int j = terrainProfile[mapIndex][i][0]; j < terrainProfile[mapIndex][i + 1][0]; j++)
				columnHeights[j] = terrainProfile[mapIndex][i][1] + terrainOffsets[mapIndex];

		// The last breakpoint covers the rest; for map 0, columns 150 to 175 get 131 - 3 = 128.
		for(int k = terrainProfile[mapIndex][terrainProfile[mapIndex].length - 1][0]; k < 176; k++)
			columnHeights[k] = terrainProfile[mapIndex][terrainProfile[mapIndex].length - 1][1] + terrainOffsets[mapIndex];
		
		// Each tree is split into 6 across by 9 down cells of 3 pixels, 18 by 27 pixels in all; 1
		// means the cell is shown.
		fillGrid = new int[treeSpots[mapIndex].length][6][9];		
		for(int i =0; i < fillGrid.length; i++)
			for(int j=0; j< 6; j++)
				for(int k = 0; k< 9; k++) 
					fillGrid[i][j][k] = 1;
		
		switch(mapIndex) {
		case 0:
			loadMap0();
			break;

		case 1:
			loadMap1();
			break;

		case 2:
			loadMap2();
			break;

		case 3:
			loadMap3();
			break;
		}
	}

	/**
	 * Replaces any earlier map in current, so callers reading current see only the newest map.
	 */
	public static final TerrainMap create(int mapIndex) {
		if(current != null)
			current = null;
		current = new TerrainMap(mapIndex);
		return current;
	}
	
	// 加载地图坐标和图片
	private void loadMap0() {
		System.out.println("create map0");
		aiTankX[0] = 20;
		aiTankX[1] = 150;
		aiTankAngle[0] = 45;
		aiTankAngle[1] = 135;
		aiBasePower = 60;
		// If an image fails to load, the trace is printed and that image field stays null.
		try {
			groundImage = Image.createImage("/dibiao0.png");
			decorImage = Image.createImage("/caizhi0.png");
			treeImage = Image.createImage("/tree0.png");
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	private void loadMap1() {
		System.out.println("create map1");
		aiTankX[0] = 11;
		aiTankX[1] = 150;
		aiTankAngle[0] = 55;
		aiTankAngle[1] = 125;
		aiBasePower = 60;
		try {
			groundImage = Image.createImage("/dibiao1.png");
			decorImage = Image.createImage("/caizhi1.png");
			treeImage = Image.createImage("/tree1.png");
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	private void loadMap2() {
		System.out.println("create map1");
		aiTankX[0] = 11;
		aiTankX[1] = 150;
		aiTankAngle[0] = 55;
		aiTankAngle[1] = 125;
		aiBasePower = 60;
		try {
			// No ground image is loaded for this map, and drawBackground2 draws none.
			decorImage = Image.createImage("/caizhi2.png");
			treeImage = Image.createImage("/tree2.png");
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	private void loadMap3() {
		System.out.println("create map3");
		aiTankX[0] = 11;
		aiTankX[1] = 150;
		aiTankAngle[0] = 55;
		aiTankAngle[1] = 125;
		aiBasePower = 60;
		try {
			decorImage = Image.createImage("/caizhi3.png");
			treeImage = Image.createImage("/tree3.png");
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * mapIndex should match the index the map was created with, because trees, sky color and
	 * fillGrid sizes are looked up by it.
	 */
	public final void draw(Graphics g, int mapIndex) {
		switch(mapIndex) {
		case 0:
			drawBackground0(g);
			break;

		case 1:
			drawBackground1(g);
			break;

		case 2:
			drawBackground2(g);
			break;

		case 3:
			drawBackground3(g);
			break;
		}
		// Drawn after the background, so the sky hides every background pixel above each column's
		// ground height.
		g.setColor(skyColors[mapIndex]);
		for(int i = 0; i < 176; i++)
			g.drawLine(i, 0, i, columnHeights[i]);

		// Worked check for map 0's first tree at (43,103): column 52 has height 127, which is not
		// above 103 + 27 + 3 = 133, so that tree stays whole.
		for(int j = 0; j < treeSpots[mapIndex].length; j++) {
			// The spot is the tree's top left corner. Column x+9 is the tree's middle. If the ground
			// there lies more than 3 pixels below the tree's 27 pixel
			// height, every cell of that tree turns 0.
			g.drawImage(treeImage, treeSpots[mapIndex][j][0], treeSpots[mapIndex][j][1], Graphics.TOP | Graphics.LEFT);
			// 树悬空了
			if(columnHeights[treeSpots[mapIndex][j][0]+9] > treeSpots[mapIndex][j][1] +3*9 +3){
				// 悬空了就不绘制
				for(int k=0;k<6;k++)
					for(int l = 0; l<9; l++){
						if(fillGrid[j][k][l] == 1)
							fillGrid[j][k][l] = 0;
					}
			}				
		}
		// Cells at 0 are filled with the sky color that is still set, which paints over the tree
		// in 3 by 3 blocks.
		for(int i = 0; i< fillGrid.length ;i++) 
			for(int j=0; j< 6; j++)
				for(int k = 0; k<9; k++){
					if(fillGrid[i][j][k] == 0)
						g.fillRect(treeSpots[mapIndex][i][0]+3*j, treeSpots[mapIndex][i][1]+3*k, 3, 3);
				}
	}

	private void drawBackground0(Graphics g) {
		// The ground strip starts at y 128, which is the height of map 0's lowest ground columns
		// (128); the decor tiles below it are 32 pixels square in a 6 by 2 grid.
		g.drawImage(groundImage, 0, 128, Graphics.TOP | Graphics.LEFT);
		for(int i = 0; i < 6; i++)
			for(int j = 0; j < 2; j++)
				g.drawImage(decorImage, i * 32, 143 + 32 * j, Graphics.TOP | Graphics.LEFT);

	}

	private void drawBackground1(Graphics g) {
		g.drawImage(groundImage, 0, 103, Graphics.TOP | Graphics.LEFT);
		for(int i = 0; i < 6; i++)
			for(int j = 0; j < 2; j++)
				g.drawImage(decorImage, i * 32, 147 + 32 * j, Graphics.TOP | Graphics.LEFT);

	}

	private void drawBackground2(Graphics g) {
		// Without a ground image, three rows of decor tiles fill from y 112 down.
		for(int i = 0; i < 6; i++)
			for(int j = 0; j < 3; j++)
				g.drawImage(decorImage, i * 32, 112 + 32 * j, Graphics.TOP | Graphics.LEFT);

	}

	private void drawBackground3(Graphics g) {
		for(int i = 0; i < 6; i++)
			for(int j = 0; j < 3; j++)
				g.drawImage(decorImage, i * 32, 130 + 32 * j, Graphics.TOP | Graphics.LEFT);

	}

	public final void setColumnHeight(int x, int height) {
		// Heights above 208 are ignored and the column keeps its old value; x is not checked and
		// must be 0 to 175.
		if(height > 208)
			return;
		columnHeights[x] = height;
	}

	public final void setFillCell(int treeIndex, int cellX, int cellY, int fillState) {
		// Setting 0 makes draw paint sky over that 3 by 3 block; setting 1 again does not stick
		// while the tree hangs in the air, since draw clears it each frame.
		fillGrid[treeIndex][cellX][cellY] = fillState;
	}

}

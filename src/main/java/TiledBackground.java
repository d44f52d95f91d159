/*
 * Paints a background either as a grid of 16x16 tile images cut from one picture or as a single
 * Sprite frame, chosen once by useTiles. The drawing origin is baseX plus offsetX and baseY plus
 * offsetY, and in tile mode paintTiles draws only the tiles that can fall on screen from that
 * origin.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TiledBackground {
	GameCanvas parent;
	Sprite sprite;
	int screenWidth;
	int screenHeight;
	int offsetX;
	int offsetY;
	int baseX;
	int baseY;
	int[][] tileMap;
	int mapCols;
	int mapRows;
	Image[] tiles;
	int tileSize;
	int mapLeft;
	int mapTop;
	int firstRow;
	int endRow;
	int firstCol;
	int endCol;
	int mapWidth;
	int mapHeight;
	boolean useTiles;
	
	TiledBackground(Image img, short[] moduleTable, short[][] frameData, int mapWidth, int mapHeight, int offsetX, int offsetY, GameCanvas parent, boolean useTiles)
	{
		this.parent = parent;
		this.useTiles = useTiles;
		this.screenWidth = this.parent.screenWidth;
		this.screenHeight = this.parent.screenHeight;
		this.mapWidth = mapWidth;
		this.mapHeight = mapHeight;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		if(this.useTiles)
		{
			this.buildTiles(img);
		} else
		{
			// A null animation table makes Sprite fall back to frame code 0, so the background
			// drawn is frameParts[0] of frameData.
			this.sprite = new Sprite(img, moduleTable, frameData, null);
		}
	}

	void paint(Graphics g)
	{
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		if(this.useTiles)
		{
			this.paintTiles(g);
		} else
		{
			this.sprite.paintFrame(g, this.baseX + this.offsetX, this.baseY + this.offsetY);
		}
	}

	// splits the image into 16x16 tiles on a black background
	void buildTiles(Image img)
	{
		this.tileSize = 16;
		// Ceiling division keeps partial edge tiles: a 100x40 image gives 7 columns and 3 rows, 21
		// tiles.
		this.mapCols = (img.getWidth() + this.tileSize - 1) / this.tileSize;
		this.mapRows = (img.getHeight() + this.tileSize - 1) / this.tileSize;
		this.tileMap = new int[this.mapRows][this.mapCols];
		this.tiles = new Image[this.mapCols * this.mapRows];
		for(int i = 0; i < this.mapRows * this.mapCols; ++i)
		{
			// Map entries are 1-based tile numbers so that 0 can mean an empty cell, which
			// paintTiles skips.
			this.tileMap[i / this.mapCols][i % this.mapCols] = i + 1;
			this.tiles[i] = Image.createImage(this.tileSize, this.tileSize);
			Graphics g = this.tiles[i].getGraphics();
			// Each tile is filled black before the image is drawn at a negative offset, so the
			// parts of edge tiles lying past the image stay black.
			g.setColor(0);
			g.fillRect(0, 0, this.tileSize, this.tileSize);
			g.drawImage(img, -(i % this.mapCols) * this.tileSize, -(i / this.mapCols) * this.tileSize, 0);
		}
		System.gc();
	}

	void paintTiles(Graphics g)
	{
		try
		{
			this.mapLeft = this.baseX + this.offsetX;
			this.mapTop = this.baseY + this.offsetY;
			// Negating mapTop before dividing gives the first row that reaches the screen: with
			// mapTop -40 that is row 2, and with screenHeight 320 the end row is 2 + 360/16 + 2 =
			// 26, capped at the map's row count. The extra 2 covers partly visible rows; columns
			// are chosen the same way.
			this.firstRow = -this.mapTop / this.tileSize < 0?0:-this.mapTop / this.tileSize;
			this.endRow = this.firstRow + (this.screenHeight - this.mapTop) / this.tileSize + 2 >= this.tileMap.length?this.tileMap.length:this.firstRow + (this.screenHeight - this.mapTop) / this.tileSize + 2;
			this.firstCol = -this.mapLeft / this.tileSize < 0?0:-this.mapLeft / this.tileSize;
			this.endCol = this.firstCol + (this.screenWidth - this.mapLeft) / this.tileSize + 2 >= this.tileMap[0].length?this.tileMap[0].length:this.firstCol + (this.screenWidth - this.mapLeft) / this.tileSize + 2;
			for(int i = this.firstRow; i < this.endRow; ++i)
			{
				for(int j = this.firstCol; j < this.endCol; ++j)
				{
					if(this.tileMap[i][j] != 0)
					{
						g.drawImage(this.tiles[this.tileMap[i][j] - 1], this.mapLeft + j * this.tileSize, this.mapTop + i * this.tileSize, 0);
					}
				}
			}
		}
		catch(Exception e)
		{
			System.out.println("paintPinMapErro:" + e.toString());
		}
	}
}

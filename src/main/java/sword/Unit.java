package sword;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.telvodor.AnimatedSprite;
import app.telvodor.TileLayer;

/**
 * A class representing a unit participating in a combat.
 */
public class Unit {

    /**
     * Shared by all units. It must be set before the first Unit is built, because the constructor
     * reads game.map through it.
     */
    public static BattleScreen game;      // reference to the game object
    public TileLayer board;       // the battleground map where the unit
                                  // battles
    public byte kind = 0;         // which type of unit this is
    /**
     * Units with equal side values are friends and all others are enemies. Every target and
     * neighbour check in this class compares this field.
     */
    public byte side = 0;         // side to which this unit belongs
    /**
     * Column and row follow the pixel position only when setPixelPosition runs or a move ends.
     * During a move they still name the start cell, which moveTo passes to buildPath.
     */
    public byte column;           // which cell (with respect to cellSize of map)
                                  // the unit is currently located at
    public byte row;              // which cell (with respect to cellSize of map)
                                  // the unit is currently located at
    public short pixelX;          // pixel position of the unit on the map
    public short pixelY;
    /**
     * Holds byte[2] {column, row} cells from buildPath, with the start cell first.
     */
    public Vector path;           // sequence of locations for the unit to move
                                  //   to
    public byte state;            // 1 while the unit moves along its path,
                                  //   2 once it has acted this turn
    public int pathStep;          // which location this unit is moving to along
                                  //   its path
    public AnimatedSprite sprite = null; // sprite for this unit
    public byte level = 0;        // level reached by damage dealt, 0 to 4
    public byte health = 100;     // the amount of life this unit has
    public short experience = 0;  // damage dealt so far
    public byte[] buffer = new byte[4]; // four-byte work buffer

    // Cost of each unit kind.

    public static final short [] cost =
      { 100,  200, 300, 400, 500, 600, 700, 800, 800,
        100, 200, 300, 400, 500, 600};

    // Permutation of the unit kinds.
    public static final byte [] order =
      {  0,   1,   2,   3,   4,   5,   6,   7,   9,
        10,  11,  12,  13,  14,   8};

    // Movement points of each unit kind.
    public static final byte [] range =
      {  3,   3,   3,   4,   2,   3,   3,   4,   4,
         3,   3,   4,   3,   3,   4};

    // Bit set of the tile types that units can walk on, indexed by tile
    // number.
    public static final byte [] terrainFlags = {(byte)0xFF, (byte)0xFF, (byte)0x1F, (byte)0x00, (byte)0x0C, (byte)0xC0, (byte)0x07};

  // The kind of attack that each unit makes: 1 hits a single cell, 2 hits
  // two cells in a line, 5 hits a cell and its four neighbours.
  public static final byte [] attackType =
  {1, 1, 1, 1, 5,
   5, 2, 1, 2, 1,
   1, 1, 5, 5, 2};

    // How far away each unit can attack.
    public static final byte [] attackRange =
    {1, 1, 2, 1, 4,
     2, 1, 2, 2, 1,
     2, 1, 2, 5, 1};

    // Three stat values per level for each unit kind.
    public static final byte [][][] statTable =
    {
    {{30,  20,  0}, {35,  25,  0}, {40, 30, 0}, {45, 35, 0}, {50, 40, 0}},
    {{20,  15, 10}, {25,  20, 15}, {30, 25, 20}, {35, 30, 25}, {40, 30, 30}},
    {{15,  10, 10}, {20,  10, 15}, {25, 15, 20}, {30, 15, 25}, {30, 20, 30}},
    {{25,  25, 15}, {30,  30, 20}, {35, 35, 25}, {45, 40, 25}, {45, 45, 30}},
    {{35,  15, 20}, {40,  15, 25}, {40, 20, 25}, {45, 20, 30}, {45, 25, 35}},
    {{23,  10, 15}, {30,  15, 15}, {30, 20, 20}, {30, 20, 25}, {40, 25, 25}},
    {{40,  30, 25}, {40,  35, 30}, {40, 40, 35}, {45, 45, 40}, {50, 50, 50}},
    {{40,  30, 25}, {45,  35, 30}, {50, 35, 35}, {50, 40, 40}, {55, 45, 50}},
    {{60,  50,  0}},
    {{20,  18, 10}, {25,  25, 15}, {30, 30, 20}, {35, 30, 25}, {40, 35, 30}},
    {{18,  15, 10}, {20,  20, 15}, {25, 25, 20}, {30, 30, 25}, {35, 35, 30}},
    {{28,  25, 15}, {30,  30, 25}, {35, 35, 25}, {40, 40, 25}, {40, 45, 30}},
    {{25,  20, 20}, {30,  25, 20}, {35, 30, 20}, {40, 30, 20}, {45, 35, 30}},
    {{30,  20, 20}, {35,  25, 25}, {35, 25, 30}, {40, 30, 35}, {40, 35, 40}},
    {{35,  25, 25}, {40,  30, 30}, {40, 35, 35}, {40, 40, 35}, {45, 40, 40}}
  };

    // One value per level.
    public static final short [] levelPoints = {0, 50, 80, 120, 200};

    /**
     * Constructor.
     *
     * @param who which kind of unit this is
     * @param side which side this unit belongs to
     * @param column map column of the unit's cell
     * @param row map row of the unit's cell
     */
    public Unit(byte who, byte side, byte column, byte row) {
        board = game.map;
        this.kind = who;
        this.side = side;
        this.column = column;
        this.row = row;

        // Place this unit on the screen.

        pixelX = (short) (this.column * game.map.tileSize[0]);
        pixelY = (short) (this.row * game.map.tileSize[1]);

        // Load the sprite for this unit.

        sprite = game.canvas.getAnimation(who).copy();
        sprite.setImage
          (game.canvas.getImage(sprite.layer));
        sprite.play(0, true);
    }

  /**
   * Place this unit on the given side at a certain location.
   * @param who the type of unit to place on the map
   * @param side the side to which this unit belongs
   * @param column the column number of the position the unit occupies in the
   * map.
   * @param row the row number of the position the unit occupies in the map.
   */
  public static Unit create(byte who, byte side, byte column, byte row)
  {
    Unit tmp = new Unit(who, side, column, row);
    // The constructor alone does not register the unit; only this method adds it to
    // BattleScreen.units.
    BattleScreen.units.addElement(tmp);
    return tmp;
  }

    /**
     * Find out which cells on the battleground the unit can reach and store
     * the moves left on arrival in the given grid.
     *
     * @param reach grid to place information about reachable locations into
     */
    public void computeReach(byte[][] reach) {
        // A dir of -1 matches none of the four directions, so every neighbour of the start cell is
        // explored. The start cell receives the full range. A cell is written only when the new
        // value is larger than what it holds, so with a 0-filled grid, cells reached with no moves
        // left stay 0.
        spread(reach, column, row, range[kind], -1, kind, side, false);
    }

  /**
   * Mark all the cells that this unit can move to. Uses a depth-first search.
   * Each position contains the number of moves left the unit has when it
   * arrives there via the marked path to that location.
   */
  public boolean spread(byte [][] grid, int cellX, int cellY, int move,
                           int dir, byte who, byte allied, boolean charge)
  {
    // Revisit a cell only when arriving with more moves left than before. This prunes the search
    // and leaves each cell holding its best moves-left value, which buildPath depends on.
    if (move <= grid[cellY][cellX])
      return true;
    grid[cellY][cellX] = (byte)move;

    // dir names the direction leading back to the caller's cell: 1 up, 2 down, 4 left, 8 right.
    // Stepping up passes 2, so the callee does not search down again.
    int tmpMove;
    // Explore each valid direction, in turn. The direction we came from
    // is not searched again.

    // 1. Up.
    if (dir != 1) {
      // A cost of 1000 always makes tmpMove negative, so blocked cells are never entered.
      tmpMove = move - stepCost(cellX, cellY - 1, move);
      if (tmpMove >= 0)
        spread(grid, cellX, cellY - 1, tmpMove, 2, who, allied, charge);
    }

    // 2. Down.

    if (dir != 2) {
      tmpMove = move - stepCost(cellX, cellY + 1, move);
      if (tmpMove >= 0)
        spread(grid, cellX, cellY + 1, tmpMove, 1, who, allied, charge);
    }

    // 3. Left.

    if (dir != 4) {
      tmpMove = move - stepCost(cellX - 1, cellY, move);
      if (tmpMove >= 0)
        spread(grid, cellX - 1, cellY, tmpMove, 8, who, allied, charge);
    }

    // 4. Right.

    if (dir != 8) {
      tmpMove = move - stepCost(cellX + 1, cellY, move);
      if (tmpMove >= 0)
        spread(grid, cellX + 1, cellY, tmpMove, 4, who, allied, charge);
    }
    // Always true; the result is delivered through the grid.
    return true;
  }

  //---------------------------------------------------------------------------

  /**
   * The cost in movement points for this unit to enter a cell. Returns 1000
   * if the cell is off the map, has terrain this unit can't walk on or holds
   * a unit; tile 19 leaves the unit with a single move.
   *
   * @param cellX the x position of the cell, with respect to the map's cellSize
   * @param cellY the y position of the cell, with respect to the map's cellSize
   * @param move the number of moves left the unit has when it arrives there
   */
  public int stepCost(int cellX, int cellY, int move)
      {
  // first sanity check
    if (cellX < 0 || cellY < 0 || cellX > board.cellSize[0]-1 ||
        cellY > board.cellSize[1]-1)
      return 1000;  // not a valid step

  // These unit kinds ignore the terrain.
    if ((kind == 7) || (kind == 8) || (kind == 14)) {
      // These kinds pay 1 for any cell on the map, and the occupied-cell check below is not
      // applied to them.
      return 1;
    }
    else {
      // tileAt takes pixel coordinates, hence the multiplication by tileSize.
      byte tile = (byte)board.tileAt(cellX * board.tileSize[0], cellY * board.tileSize[1]);
      // This reads bit (tile % 8) of byte (tile >> 3), so the table covers tiles 0 to 55. For tile
      // 19, byte 2 is 0x1F and bit 3 is set, so it is walkable. It then costs move - 1: with 3
      // moves it costs 2 and leaves 1, and with only 1 move it is closed.
      boolean valid = ((terrainFlags[tile >> 3] & (1 << (tile % 8))) != 0);

    // Can this unit walk on this terrain?

      if (!valid)
        return 1000;

    // Halt here if there is a unit on the block.

      if (game.getUnitAt(cellX, cellY) != null) {
        // A unit standing on the cell blocks it for these kinds, tile 19 included, so paths never
        // pass through other units.
        return 1000;  // not a valid step
      }

    // Tile 19 uses up all but one move.

      if (tile == 19) {
        // Must stop here.
        if (move == 1)
          return 1000;
        else
          return move - 1;
      }

    // This cell is a walkable cell on the map.
      return 1;     // valid step
    }
  }

  //---------------------------------------------------------------------------

  /**
   * Recursively follow movement points from the given cell back to the
   * start cell. The result of this method can be used to direct the unit
   * along its path when moving it.
   *
   * @param startX the x position of the cell where the path starts, with
   * respect to the map's cellSize
   * @param startY the y position of the cell where the path starts, with
   * respect to the map's cellSize
   * @param cellX x position of the cell to trace back from, with respect to
   * the map's cellSize
   * @param cellY y position of the cell to trace back from, with respect to
   * the map's cellSize
   * @return a list of cells that the unit must trace along the board to
   *     reach its destination cell (first cell in list is the start cell,
   *     last cell is destination)
   */
  public Vector buildPath(int startX, int startY, int cellX, int cellY)
  {
    byte max;
    byte up = 0, right = 0, down = 0, left = 0;
    Vector temp = null;
    // The cell is appended after the recursive call returns, so the list runs from start to
    // destination.
    byte [] cell = {(byte)cellX, (byte)cellY};

     // Base case: the path has reached its start cell.
    if ((cellX == startX) && (cellY == startY)) {
      Vector v = new Vector();
      v.addElement(cell);
      return v;
    }

    // Recursive case: Find the cell from which we could reach this one
    // with the most movement left over and take the recursive step
    // toward the start cell from there.
    else {
      // Reads game.moveGrid, which must hold the spread result for this same start cell.
      // Neighbours off the map stay 0.
      if (cellY > 0) up = game.moveGrid[cellY - 1][cellX];
      if (cellY < board.cellSize[1]- 1) down = game.moveGrid[cellY + 1][cellX];
      if (cellX > 0)  left = game.moveGrid[cellY][cellX - 1];
      if (cellX < board.cellSize[0] - 1) right = game.moveGrid[cellY][cellX + 1];
      // The neighbour with the most moves left is taken as the previous step. Ties are broken up,
      // down, left, right, in that order. The destination must be a marked cell, and the recursion
      // depth equals the path length.
      max = (byte)Math.max(Math.max(up, down), Math.max(left, right));
      if (max == up) {
        temp = buildPath(startX, startY, cellX, cellY - 1);
      } else if (max == down) {
        temp = buildPath(startX, startY, cellX, cellY + 1);
      } else if (max == left) {
        temp = buildPath(startX, startY, cellX - 1, cellY);
      } else if (max == right) {
        temp = buildPath(startX, startY, cellX + 1, cellY);
      }

      temp.addElement(cell);
      return temp;
    }
  }

  //---------------------------------------------------------------------------

  /**
   * Find the cells that this unit's attack covers from the given cell.
   *
   * @param x the x position of the cell on the map, with respect to the map's
   * cellSize
   * @param y the y position of the cell on the map, with respect to the map's
   * cellSize
   * @param previousX the x position of the cell on the map in which the unit
   * was located before moving here, with respect to the map's cellSize
   * @param previousY the y position of the cell on the map in which the unit
   * was located before moving here, with respect to the map's cellSize
   * @return the covered cells
   */
  public byte [][] attackableCells(int x, int y, int previousX, int previousY)
  {
    // Only the single-cell kind checks occupancy. The line and area kinds list cells whether or
    // not a unit stands there, and no kind clips its cells to the map.
    Vector v = new Vector();
    // What kind of attack range does the unit have?
    switch (attackType[kind]) {

      // Single cell - only an enemy in the cell itself.

      case 1: {
        Unit u = game.getUnitAt(x, y);

        if ((u != null) && (u.side != side))
          v.addElement(new byte [] {(byte)x, (byte)y});
        break;
      }

      // Line - the cell and the one beyond it in the direction of travel.

      case 2: {
        // Direction comes from comparing against the previous cell. If both axes differ, (x, y) is
        // listed twice. If the cell equals the previous cell, nothing is listed.
        if (y < previousY) {
          v.addElement(new byte [] {(byte)x, (byte)y});
          v.addElement(new byte [] {(byte)x, (byte)(y - 1)});
        }
        if (y > previousY) {
          v.addElement(new byte [] {(byte)x, (byte)y});
          v.addElement(new byte [] {(byte)x, (byte)(y + 1)});
        }
        if (x < previousX) {
          v.addElement(new byte [] {(byte)x, (byte)y});
          v.addElement(new byte [] {(byte)(x - 1), (byte)y});
        }
        if (x > previousX) {
          v.addElement(new byte [] {(byte)x, (byte)y});
          v.addElement(new byte [] {(byte)(x + 1), (byte)y});
        }
        break;
      }

      // Area of effect - the cell and its four neighbours.

      case 5: {
        // For a centre of (4,4) this yields (4,3), (3,4), (4,4), (5,4) and (4,5).
        for (int i = y - 1; i <= y + 1; ++i)

          // Calculating distance in this way means that cells on the
          // diagonal will not be included.

          for (int j = x - 1; j <= x + 1; ++j)
            if (Math.abs(i - y) + Math.abs(j - x) <= 1)
              v.addElement(new byte [] {(byte)j, (byte)i});
        break;
       }

      default:
        break;
    }
    byte [][] u = new byte[v.size()][];
    v.copyInto(u);
    return u;
  }

  //---------------------------------------------------------------------------

  /**
   * Find the cells next to the given cell that hold units on this unit's
   * side, in the order left, right, up, down.
   *
   * @param x the x position of the cell on the map, with respect to the map's
   * cellSize
   * @param y the y position of the cell on the map, with respect to the map's
   * cellSize
   */
  public byte [][] friendlyNeighbors(int x, int y)
  {
    Vector v = new Vector();

    Unit u;
    u = game.getUnitAt(x - 1, y);
    if ((u != null) && (u.side == side)) {
      v.addElement(new byte [] {(byte)(x - 1), (byte)y});
    }
    u = game.getUnitAt(x + 1, y);
    if ((u != null) && (u.side == side)) {
      v.addElement(new byte [] {(byte)(x + 1), (byte)y});
    }
    u = game.getUnitAt(x, y - 1);
    if ((u != null) && (u.side == side)) {
      v.addElement(new byte [] {(byte)x, (byte)(y - 1)});
    }
    u = game.getUnitAt(x, y + 1);
    if ((u != null) && (u.side == side)) {
      v.addElement(new byte [] {(byte)x, (byte)(y + 1)});
    }
    byte [][] w = new byte [v.size()][];
    v.copyInto(w);
    return w;
  }

  //---------------------------------------------------------------------------

  /**
   * Find the cells at exactly this unit's attack range from the given cell
   * from which its attack would reach an enemy.
   *
   * @param x the x position of the cell on the map, with respect to the map's
   * cellSize
   * @param y the y position of the cell on the map, with respect to the map's
   * cellSize
   */
  public byte [][] rangeCells(int x, int y)
  {
    Vector v = new Vector();

    // How far away does the unit reach to attack?

    byte range = attackRange[kind];
    // The local range shadows the static movement table here and holds the attack distance
    // instead. The cells are not clipped to the map.
    int top = y - range;
    int bottom = y + range;
    int left = x - range;
    int right = x + range;

    for (int i = top; i <= bottom; i++) {
      for (int j = left; j <= right; j++) {
        // Only the diamond edge at exactly this distance is kept, which is 4 × range cells. For
        // example, range 2 keeps 8 cells.
        if (Math.abs(i - y) + Math.abs(j - x) != range)
          continue;
        switch (attackType[kind]) {

          // Single cell - an enemy in the cell itself.

          case 1: {
            Unit u = game.getUnitAt(j, i);
            if ((u != null) && (u.side != side))
              v.addElement(new byte [] {(byte)j, (byte)i});
            break;
          }

          // Line - an enemy in the cell or in the one beyond it, seen from
          // the given cell.

          case 2:
            // Each break leaves the switch, not the loops, so a cell is added at most once and the
            // first matching direction wins. A cell off both axes is tested in two directions.
            if (i < y) {
              Unit u = game.getUnitAt(j, i);
              if ((u != null) && (u.side != side)) {
                v.addElement(new byte [] {(byte)j, (byte)i});
                break;
              }
              u = game.getUnitAt(j, i - 1);
              if ((u != null) && (u.side != side)) {
                v.addElement(new byte [] {(byte)j, (byte)i});
                break;
              }
            }
            if (i > y) {
              Unit u = game.getUnitAt(j, i);
              if ((u != null) && (u.side != side)) {
                v.addElement(new byte [] {(byte)j, (byte)i});
                break;
              }
              u = game.getUnitAt(j, i + 1);
              if ((u != null) && (u.side != side)) {
                v.addElement(new byte [] {(byte)j, (byte)i});
                break;
              }
            }
            if (j < x) {
              Unit u = game.getUnitAt(j, i);
              if ((u != null) && (u.side != side)) {
                v.addElement(new byte [] {(byte)j, (byte)i});
                break;
              }
              u = game.getUnitAt(j - 1, i);
              if ((u != null) && (u.side != side)) {
                v.addElement(new byte [] {(byte)j, (byte)i});
                break;
              }
            }
            if (j > x) {
              Unit u = game.getUnitAt(j, i);
              if ((u != null) && (u.side != side)) {
                v.addElement(new byte [] {(byte)j, (byte)i});
                break;
              }
              u = game.getUnitAt(j + 1, i);
              if ((u != null) && (u.side != side)) {
                v.addElement(new byte [] {(byte)j, (byte)i});
              }
            }
            break;

          // Area of effect - an enemy in the cell or one of its four
          // neighbours.

          case 5: {
            boolean found = false;
            // Once an enemy is seen, found ends both loops, so the cell is added only once.
            for (int nearY = i - 1; nearY <= i + 1 && !found; nearY++) {
              for (int nearX = j - 1; nearX <= j + 1 && !found; nearX++) {
                if (Math.abs(i - nearY) + Math.abs(j - nearX) > 1)
                  continue;
                Unit u = game.getUnitAt(nearX, nearY);
                if ((u != null) && (u.side != side))
                  found = true;
              }
            }
            if (found)
              v.addElement(new byte [] {(byte)j, (byte)i});
            break;
          }

          default:
            break;
        }
      }
    }
    byte [][] w = new byte [v.size()][];
    v.copyInto(w);
    return w;
  }

  //---------------------------------------------------------------------------

  /**
   * Find the enemy units hit by this unit's attack on the given cell.
   *
   * @param x the x position of the cell on the map, with respect to the map's
   * cellSize
   * @param y the y position of the cell on the map, with respect to the map's
   * cellSize
   * @param previousX the x position of the cell the attack comes from
   * @param previousY the y position of the cell the attack comes from
   */
  public Unit [] attackTargets(int x, int y, int previousX, int previousY)
  {
    Vector v = new Vector();

    switch (attackType[kind]) {

      // Single cell - only the enemy in the cell.

      case 1: {
        Unit u = game.getUnitAt(x, y);
        if ((u != null) && (u.side != side)) {
          v.addElement(u);
        }
        break;
      }

      // Line - the enemy in the cell and the first enemy beyond it.

      case 2: {
        // The unit in the cell is hit whatever the direction. Each break after a hit behind allows
        // at most one extra target. For a cell off both axes, the directions are checked up, down,
        // left, right.
        Unit u = game.getUnitAt(x, y);
        if ((u != null) && (u.side != side)) {
          v.addElement(u);
        }
        if (y < previousY) {
          Unit behind = game.getUnitAt(x, y - 1);
          if ((behind != null) && (behind.side != side)) {
            v.addElement(behind);
            break;
          }
        }
        if (y > previousY) {
          Unit behind = game.getUnitAt(x, y + 1);
          if ((behind != null) && (behind.side != side)) {
            v.addElement(behind);
            break;
          }
        }
        if (x < previousX) {
          Unit behind = game.getUnitAt(x - 1, y);
          if ((behind != null) && (behind.side != side)) {
            v.addElement(behind);
            break;
          }
        }
        if (x > previousX) {
          Unit behind = game.getUnitAt(x + 1, y);
          if ((behind != null) && (behind.side != side)) {
            v.addElement(behind);
          }
        }
        break;
      }

      // Area of effect - enemies in the cell and its four neighbours.

      case 5:
        // Same plus shape as attackableCells. Each cell is visited once, so no unit is listed
        // twice.
        for (int i = y - 1; i <= y + 1; i++) {
          for (int j = x - 1; j <= x + 1; j++) {
            if (Math.abs(y - i) + Math.abs(x - j) <= 1) {
              Unit u = game.getUnitAt(j, i);
              if ((u != null) && (u.side != side)) {
                v.addElement(u);
              }
            }
          }
        }
        break;

      default:
        break;
    }
    return game.toUnitArray(v);
  }

  //---------------------------------------------------------------------------

  /**
   * Mark the cells next to the given cell.
   */
  public void markNeighbors(byte [][] grid, int x, int y)
  {
    markRing(grid, x, y, 1);
  }

  //---------------------------------------------------------------------------

  /**
   * Find the units on this unit's side next to the given cell.
   *
   * @return a list of the units next to the cell in the order left, right,
   *     up, down
   */
  public Unit [] adjacentUnits(int x, int y)
  {
    Vector v = new Vector();

    Unit u;
    u = game.getUnitAt(x - 1, y);
    if ((u != null) && (u.side == side))
      v.addElement(u);
    u = game.getUnitAt(x + 1, y);
    if ((u != null) && (u.side == side))
      v.addElement(u);
    u = game.getUnitAt(x, y - 1);
    if ((u != null) && (u.side == side))
      v.addElement(u);
    u = game.getUnitAt(x, y + 1);
    if ((u != null) && (u.side == side))
      v.addElement(u);
    return game.toUnitArray(v);
  }

  //---------------------------------------------------------------------------

  /**
   * Mark with 127 every unmarked cell on the map at exactly the given
   * distance from the given cell.
   */
  private void markRing(byte [][] grid, int x, int y, int distance)
  {
    // Bounds are clipped to the map so the grid is never indexed outside it. For example, distance
    // 2 around (0,0) marks only (2,0), (1,1) and (0,2).
    int top = y - distance;
    if (top < 0)
      top = 0;
    int bottom = y + distance;
    if (bottom >= board.cellSize[1])
      bottom = board.cellSize[1] - 1;
    int left = x - distance;
    if (left < 0)
      left = 0;
    int right = x + distance;
    if (right >= board.cellSize[0])
      right = board.cellSize[0] - 1;
    // Only cells at 0 or below are marked, so positive move counts left by spread survive. 127 is
    // the byte maximum, above any of them.
    for (int i = top; i <= bottom; i++)
      for (int j = left; j <= right; j++)
        if (Math.abs(i - y) + Math.abs(j - x) == distance && grid[i][j] <= 0)
          grid[i][j] = 127;
  }

  //---------------------------------------------------------------------------

  /**
   * Mark the cells at this unit's attack range from the given cell.
   */
  public void markRange(byte [][] grid, int x, int y)
  {
    markRing(grid, x, y, attackRange[kind]);
  }

  //---------------------------------------------------------------------------

  /**
   * Move the unit to a pixel position and update its cell.
   *
   * @param x new horizontal pixel position
   * @param y new vertical pixel position
   */
  public void setPixelPosition(int x, int y)
  {
    pixelX = (short)x;
    pixelY = (short)y;
    // Integer division picks the cell holding the top-left pixel. With 16-pixel tiles, pixelX 40
    // gives column 2.
    column = (byte) (pixelX / board.tileSize[0]);
    row = (byte)(pixelY / board.tileSize[1]);
  }

  //---------------------------------------------------------------------------

  /**
   * Animate the unit.
   */
  public void advance() {
    // A unit in state 2 keeps its sprite frozen.
    if (state != 2)
      sprite.advance();

    if (state == 1) {

      // Is the unit done moving?

      if (pathStep >= path.size()) {
        // State 0 means idle. Column and row take the new cell only here.
        state = 0;

        // Record where the unit has stopped.

        column = (byte) (pixelX / board.tileSize[0]);
        row = (byte) (pixelY / board.tileSize[1]);

        // Bring up the unit menu.

        BattleScreen.stopMusic(2);
        game.openUnitMenu();
        path = null;
        pathStep = 0;
      }

      // Continue moving to the next space along the path.

      else {
        // The first element is the start cell the unit already stands on, so the first frame only
        // advances pathStep.
        byte [] cell = (byte [])path.elementAt(pathStep);

        // The unit moves 4 pixels per frame on each axis. Tile sizes must be multiples of 4;
        // otherwise the position passes the target, swings back and forth, and pathStep never
        // advances.
        if (pixelX < cell[0] * board.tileSize[0] )
          pixelX += 4;
        if (pixelX > cell[0] * board.tileSize[0] )
          pixelX -= 4;
        if (pixelY < cell[1] * board.tileSize[1] )
        	pixelY += 4;
        if (pixelY > cell[1] * board.tileSize[1] )
        	pixelY -= 4;

        // Path cells are adjacent, so the next tile-aligned position reached is the current
        // target.
        if (pixelX % board.tileSize[0] == 0 &&
            pixelY % board.tileSize[1] == 0) {
          ++pathStep;
        }
      }
    }
  }

  //---------------------------------------------------------------------------

  /**
   * Move a unit along a path to a certain location.
   */
  public void moveTo (int x, int y) {
    BattleScreen.playMusic(2, 2);
    // Must be called while column and row still name the start cell and after moveGrid holds this
    // unit's reach. The music started here is stopped on arrival in advance().
    path = buildPath(column, row, x, y);
    pathStep = 0;
    state = 1;
  }

  //---------------------------------------------------------------------------

  /**
   * End the unit's action for this turn: it drops its path and stays in state 2.
   */
  public void endAction () {
    path = null;
    pathStep = 0;
    // Within this class, only moveTo takes the unit out of state 2.
    state = 2;
  }

  //---------------------------------------------------------------------------

  /**
   * Add to this unit's health, capped at 100.
   *
   * @param amount amount to add
   */
  public void restore(int amount)
  {
    // The compound += narrows to byte, so health + amount must stay within 127 for the cap to
    // apply. For example, 90 + 30 = 120 is capped to 100.
    health += amount;
    if (health >= 100)
      health = 100;
  }

  //---------------------------------------------------------------------------

  /**
   * Draws this unit on the map.
   *
   * @param g the graphics context on which to draw
   */
  public void paint(Graphics g) {
    int[] coords = board.toLocal(new int[]{pixelX,pixelY});
    // Clip to one tile at the unit's drawing position so the sprite cannot paint over neighbouring
    // cells.
    g.setClip(coords[0],coords[1],
              board.tileSize[0],board.tileSize[1]);

    if (game.isOnScreen(coords[0],coords[1]))
      sprite.paint(g,coords[0],coords[1]);
  }

  //---------------------------------------------------------------------------

}

/*
 * Drives the computer-controlled side of a BattleScreen one call at a time. runStateMachine picks
 * the next unit of board.currentSide that may still act and lets the strategy-numbered rule adjust
 * the behavior byte of its kind group. It then scans the move grid for the best destination and
 * possible victim, using scoreMove, the base-cell helpers and the nearest-enemy lookups. Later
 * calls step through timed states that move the unit, show its attack range and start the attack
 * or end its action. Units are grouped by kind letter through findUnits, and buffer[1] holds each
 * unit's behavior: 0 stays in place, 2 heads for base.
 */
package sword;

import java.util.Vector;

public class AiPlayer {
	public BattleScreen board;
	public byte strategy;
	/**
	 * Stage of runStateMachine: 3 moves the selected unit, 4 follows up after the move, 5 attacks
	 * after a delay, 6 ends the action, 2 and 7 wait; any other value plans the next unit.
	 */
	public int state;
	public int phase;
	public int counter;
	public byte[] target;
	/**
	 * Cell the attack aims at, one of the rangeCells of the chosen destination; read by states 4
	 * and 5.
	 */
	public byte[] pathTarget;
	/**
	 * Enemy picked while planning; null makes state 4 finish the unit without attacking.
	 */
	public Unit targetUnit;

	public AiPlayer(BattleScreen b, int s) {
		this.state = 0;
		this.phase = 0;
		this.counter = 0;
		this.target = new byte[2];
		this.pathTarget = new byte[2];
		this.targetUnit = null;
		this.board = b;
		this.strategy = (byte) s;
	}

	/**
	 * Returns the unit off board.currentSide with the smallest Manhattan distance to the cell,
	 * keeping the first on ties, or null if none exists; from (2,3), units at (5,3) and (2,7) are
	 * 3 and 4 away, so the first wins.
	 */
	public Unit nearestUnit(int col, int row) {
		byte bestDist = 127;
		int bestIndex = 99;
		for (int i = 0; i < this.board.units.size(); ++i) {
			final Unit u = (Unit) this.board.units.elementAt(i);
			if (u.side != this.board.currentSide) {
				final byte dist = (byte) (Math.abs(u.column - col) + Math.abs(u.row - row));
				if (dist < bestDist) {
					bestDist = dist;
					bestIndex = i;
				}
			}
		}
		if (bestIndex == 99) {
			return null;
		}
		return (Unit) this.board.units.elementAt(bestIndex);
	}

	/**
	 * The new array starts at zero, so += stores base plus offset: a base at (4,6) yields (4,6),
	 * (4,5), (4,7), (3,6), (5,6) in that order.
	 */
	public byte[][] baseCells() {
		final byte[][] cells = new byte[5][2];
		final byte[][] offsets = {{0, 0}, {0, -1}, {0, 1}, {-1, 0}, {1, 0}};
		for (int i = 0; i < cells.length; ++i) {
			for (int j = 0; j < cells[i].length; ++j) {
				cells[i][j] += offsets[i][j] + this.board.basePositions[this.board.currentSide][j];
			}
		}
		return cells;
	}

	public Unit nearestEnemy(Unit ref) {
		byte bestDist = 127;
		int bestIndex = 99;
		for (int i = 0; i < this.board.units.size(); ++i) {
			final Unit u = (Unit) this.board.units.elementAt(i);
			if (u.side != this.board.currentSide) {
				final byte dist = (byte) (Math.abs(u.column - ref.column) + Math.abs(u.row - ref.row));
				if (dist < bestDist) {
					bestDist = dist;
					bestIndex = i;
				}
			}
		}
		if (bestIndex == 99) {
			return null;
		}
		return (Unit) this.board.units.elementAt(bestIndex);
	}

	/**
	 * The loop returns on its first pass, so this is buffer[2] of the first unit in the group, or
	 * 0 when the group is empty.
	 */
	public int getUnitValue(char letter) {
		final Unit[] units = this.findUnits(letter);
		for (int i = 0; i < units.length; ++i) {
			return units[i].buffer[2];
		}
		return 0;
	}

	/**
	 * Each rule switches on the unit's kind and, when a condition on another group holds, sets
	 * behavior 1 on the current side's units of that same kind not already at 2. Here a kind-3
	 * unit activates group 'C' once the first 'E' unit's buffer[2] reaches 3; kinds without a case
	 * change nothing.
	 */
	public void applyStrategy1Rule(Unit u) {
		final byte kind = u.buffer[0];
		switch (kind) {
		case 3: {
			if (this.getUnitValue('E') >= 3) {
				this.setUnitState('C', 1);
				break;
			}
			break;
		}
		case 4: {
			if (this.getUnitValue('C') >= 1) {
				this.setUnitState('D', 1);
				break;
			}
			break;
		}
		case 5: {
			if (this.findUnits('A').length <= 0) {
				this.setUnitState('E', 1);
				break;
			}
			break;
		}
		}
	}

	public void applyStrategy2Rule(Unit u) {
		final byte kind = u.buffer[0];
		switch (kind) {
		case 2: {
			if (this.getUnitValue('A') >= 3) {
				this.setUnitState('B', 1);
				break;
			}
			break;
		}
		case 3: {
			if (this.findUnits('A').length <= 0) {
				this.setUnitState('C', 1);
				break;
			}
			break;
		}
		case 4: {
			if (this.getUnitValue('B') >= 1) {
				this.setUnitState('D', 1);
				break;
			}
			break;
		}
		case 5: {
			if (this.hasWeakUnit('F')) {
				this.setUnitState('E', 1);
				break;
			}
			break;
		}
		case 6: {
			if (this.hasWeakUnit('E')) {
				this.setUnitState('F', 1);
				break;
			}
			break;
		}
		}
	}

	public void applyStrategy3Rule(Unit u) {
		final byte kind = u.buffer[0];
		switch (kind) {
		case 3: {
			if (this.findUnits('A').length <= 0) {
				this.setUnitState('C', 1);
				break;
			}
			break;
		}
		case 4: {
			if (this.getUnitValue('C') >= 2) {
				this.setUnitState('D', 1);
				break;
			}
			break;
		}
		case 6: {
			if (this.getUnitValue('C') >= 3) {
				this.setUnitState('F', 1);
				break;
			}
			break;
		}
		case 10: {
			if (this.findUnits('C').length <= 0) {
				this.setUnitState('J', 1);
				break;
			}
			break;
		}
		}
	}

	public void applyStrategy4Rule(Unit u) {
		final byte kind = u.buffer[0];
		switch (kind) {
		case 2: {
			// Groups react in pairs to damage: B to C and C to B, D to E and E to D; F follows E
			// and G follows D.
			if (this.hasWeakUnit('C')) {
				this.setUnitState('B', 1);
				break;
			}
			break;
		}
		case 3: {
			if (this.hasWeakUnit('B')) {
				this.setUnitState('C', 1);
				break;
			}
			break;
		}
		case 4: {
			if (this.hasWeakUnit('E')) {
				this.setUnitState('D', 1);
				break;
			}
			break;
		}
		case 5: {
			if (this.hasWeakUnit('D')) {
				this.setUnitState('E', 1);
				break;
			}
			break;
		}
		case 6: {
			if (this.hasWeakUnit('E')) {
				this.setUnitState('F', 1);
				break;
			}
			break;
		}
		case 7: {
			if (this.hasWeakUnit('D')) {
				this.setUnitState('G', 1);
				break;
			}
			break;
		}
		}
	}

	public void applyStrategy5Rule(Unit u) {
		final byte kind = u.buffer[0];
		switch (kind) {
		case 2: {
			if (this.hasWeakUnit('A')) {
				this.setUnitState('B', 1);
				break;
			}
			break;
		}
		case 4: {
			if (this.hasWeakUnit('B')) {
				this.setUnitState('D', 1);
				break;
			}
			break;
		}
		case 5: {
			if (this.getUnitValue('B') >= 1) {
				this.setUnitState('E', 1);
				break;
			}
			break;
		}
		case 6: {
			if (this.getUnitValue('D') >= 3) {
				this.setUnitState('F', 1);
				break;
			}
			break;
		}
		}
	}

	public void applyStrategy6Rule(Unit u) {
		final byte kind = u.buffer[0];
		switch (kind) {
		case 1: {
			if (this.getUnitValue('B') >= 3) {
				this.setUnitState('A', 1);
				break;
			}
			break;
		}
		case 3: {
			if (this
							.getUnitValue('A') >= 4) {
				this.setUnitState('C', 1);
				break;
			}
			break;
		}
		case 4: {
			if (this.hasWeakUnit('E')) {
				this.setUnitState('D', 1);
				break;
			}
			break;
		}
		case 5: {
			if (this.hasWeakUnit('D')) {
				this.setUnitState('E', 1);
				break;
			}
			break;
		}
		case 6: {
			if (this.hasWeakUnit('D') || this.hasWeakUnit('E')) {
				this.setUnitState('F', 1);
				break;
			}
			break;
		}
		}
	}

	public void applyStrategy7Rule(Unit u) {
	}

	public void applyStrategy8Rule(Unit u) {
		final byte kind = u.buffer[0];
		switch (kind) {
		case 5: {
			if (this.findUnits('C').length <= 0) {
				this.setUnitState('E', 1);
			}
		}
		}
	}

	public void applyStrategy9Rule(Unit u) {
		final byte kind = u.buffer[0];
		switch (kind) {
		case 2: {
			if (this.hasWeakUnit('D')) {
				this.setUnitState('B', 1);
				break;
			}
			break;
		}
		case 5: {
			if (this.hasWeakUnit('A')) {
				this.setUnitState('E', 1);
				break;
			}
			break;
		}
		case 6: {
			if (this.findUnits('E').length <= 0) {
				this.setUnitState('F', 1);
				break;
			}
			break;
		}
		case 7: {
			if (this.getUnitValue('F') >= 4) {
				this.setUnitState('G', 1);
				break;
			}
			break;
		}
		case 8: {
			if (this.findUnits('C').length <= 0) {
				this.setUnitState('H', 1);
				break;
			}
			break;
		}
		}
	}

	/**
	 * One unit below 100 health is enough; an empty group gives false.
	 */
	public boolean hasWeakUnit(char letter) {
		final Unit[] units = this.findUnits(letter);
		for (int i = 0; i < units.length; ++i) {
			if (units[i].health < 100) {
				return true;
			}
		}
		return false;
	}

	public void applyStrategy0Rule(Unit u) {
		final byte kind = u.buffer[0];
		switch (kind) {
		case 3: {
			if (!this.hasWeakUnit('B')
					&& !this.hasWeakUnit('A')) {
				break;
			}
			this.setUnitState('C', 1);
			break;
		}
		}
	}

	/**
	 * Skips units at behavior 2, so a unit sent toward base keeps that behavior.
	 */
	public void setUnitState(char letter, int state) {
		final Unit[] units = this.findUnits(letter);
		for (int i = 0; i < units.length; ++i) {
			if (units[i].buffer[1] != 2) {
				units[i].buffer[1] = (byte) state;
			}
		}
	}

	// Units of the current side whose kind matches the letter ('A' is kind 1)
	public Unit[] findUnits(char letter) {
		final int kind = letter - 'A' + 1;
		final Vector result = new Vector();
		for (int i = 0; i < this.board.units.size(); ++i) {
			final Unit u = (Unit) this.board.units.elementAt(i);
			if (u.buffer[0] == kind && u.side == this.board.currentSide && u.buffer[1] != 2) {
				result.addElement(u);
			}
		}
		return this.board.toUnitArray(result);
	}

	/**
	 * Base cells occupied by any unit other than the selected one count as 999, so 99 comes back
	 * when all are taken. Example with base (4,6) from (4,9): distances are 3, 4, 2, 4, 4, giving
	 * 2, or 3 if (4,7) is occupied.
	 */
	public int distanceToFreeBaseCell(int col, int row) {
		int best = 99;
		final byte[][] cells = this.baseCells();
		for (int i = 0; i < cells.length; ++i) {
			int dist = Math.abs(col - cells[i][0]) + Math.abs(row - cells[i][1]);
			final Unit occ = this.board.getUnitAt(cells[i][0], cells[i][1]);
			if (occ != null && occ != this.board.selectedUnit) {
				dist = 999;
			}
			if (dist < best) {
				best = dist;
			}
		}
		return best;
	}

	/**
	 * Takes the first entry of Unit.order from index 8 on that funds[currentSide] covers, creates
	 * it for side 1 on findFreeTile with behavior 1 and charges funds[1]. recruited[1] is set even
	 * when nothing was affordable, which stops the planning step from calling this again while it
	 * stays set.
	 */
	public void spawnUnit() {
		for (int i = 8; i < Unit.order.length; ++i) {
			if (this.board.funds[this.board.currentSide] >= Unit.cost[Unit.order[i]]) {
				final byte[] pos = this.board.findFreeTile();
				final Unit unit = Unit.create(Unit.order[i], (byte) 1, pos[0], pos[1]);
				unit.buffer[1] = 1;
				this.board.funds[1] -= Unit.cost[Unit.order[i]];
				break;
			}
		}
		this.board.recruited[1] = true;
	}

	// Advances the computer side's turn by one step; state selects the current stage
	public void runStateMachine() {
		// With a victim, shows the unit's attack range and moves on to the delayed attack;
		// otherwise, when isSpecialAvailable holds, shows the prompt for text 107 and captures the
		// tile, then ends the unit's action and returns to planning.
		if (this.state == 4) {
			if (this.targetUnit != null) {
				this.board.selectedUnit.markRange(this.board.moveGrid, this.board.selectedUnit.column, this.board.selectedUnit.row);
				this.board.showingRange = true;
				this.board.abilityPreview = true;
				if (this.pathTarget != null) {
					this.board.setCursor(this.pathTarget[0], this.pathTarget[1]);
				}
				this.state = 5;
			} else {
				if (this.board.isSpecialAvailable(this.board.selectedUnit.column, this.board.selectedUnit.row)) {
					this.board.dialog = Popup.createPrompt(this.board, this.board.getText(107), null, 20);
					this.board.captureTile(this.board.selectedUnit.column, this.board.selectedUnit.row);
					this.board.phase = 50;
				} else {
					this.board.phase = 0;
				}
				this.board.selectedUnit.endAction();
				this.board.selectedUnit = null;
				this.board.setCursor(this.target[0], this.target[1]);
				this.state = 0;
			}
		} else if (this.state == 5) {
			// The check first holds on the 22nd call, with counter at 0 from state 3's last reset.
			if (this.counter++ > 20) {
				this.board.targets = this.board.selectedUnit.attackTargets(this.pathTarget[0], this.pathTarget[1], this.board.selectedUnit.column, this.board.selectedUnit.row);
				this.board.startAttack(this.board.selectedUnit, this.board.targets);
			}
		} else if (this.state == 6) {
			this.board.phase = 0;
			this.board.selectedUnit.endAction();
			this.board.selectedUnit = null;
			this.state = 0;
		} else if (this.state != 7) {
			if (this.state == 2) {
				return;
			}
			if (this.state == 3) {
				// Waits for scrolling to stop; behavior 0 skips the move and goes straight to
				// state 4.
				if (this.phase == 0) {
					if (!this.board.scrolling) {
						this.phase = 1;
						if (this.board.selectedUnit.buffer[1] == 0) {
							this.phase = 0;
							this.state = 4;
						}
						return;
					}
					return;
				} else if (this.phase == 1) {
					// counter++ > 5 first holds on the seventh call after a reset, when the value
					// read is 6.
					if (this.counter++ > 5) {
						this.counter = 0;
						this.board.showingRange = true;
						this.board.phase = 1;
						this.phase = 2;
						return;
					}
					return;
				} else if (this.phase == 2) {
					if (this.counter++ > 5) {
						this.counter = 0;
						this.board.setCursor(this.target[0], this.target[1]);
						// The cursor position is divided by the tile size to get the destination
						// tile; with tiles 16 wide, 48 gives column 3.
						this.board.moveHighlight = this.board.selectedUnit.buildPath(this.board.selectedUnit.column, this.board.selectedUnit.row, this.board.cursorPos[0] / this.board.map.tileSize[0], this.board.cursorPos[1] / this.board.map.tileSize[1]);
						this.phase = 3;
						return;
					}
					return;
				} else if (this.phase == 3 && this.counter++ > 5) {
					this.counter = 0;
					this.board.moveHighlight = null;
					this.board.selectedUnit.moveTo(this.target[0], this.target[1]);
					this.phase = 0;
					this.state = 2;
				}
				return;
			} else {
				// Recruiting is tried only while recruited[1] is false, getUnitsByType(-1, 1)
				// returns fewer than 10 units and the map id is not 0, 6 or 7.
				if (this.board.getUnitsByType((byte) (-1), (byte) 1).length < 10 && !this.board.recruited[1] && this.board.mapId != 0 && this.board.mapId != 6 && this.board.mapId != 7) {
					this.spawnUnit();
				}
				// Each call plans only the first unit of the current side whose state is not 2 and
				// returns after it; leaving the loop means none is left, so board.phase becomes 8
				// and the prompt for text 76 is shown.
				for (int i = 0; i < this.board.units.size(); ++i) {
					final Unit u = (Unit) this.board.units.elementAt(i);
					if (u.side != this.board.currentSide) {
						continue;
					}
					if (u.state == 2) {
						continue;
					}
					// Damage above 20 health switches the unit's whole group, and the unit, to
					// behavior 1; at 20 or below the value stays.
					if (u.health < 100 && u.health > 20) {
						final char letter = (char) (u.buffer[0] + 'A' - 1);
						this.setUnitState(letter, 1);
						u.buffer[1] = 1;
					}
					if (u.buffer[1] != 2) {
						switch (this.strategy) {
						case 0: {
							this.applyStrategy0Rule(u);
							break;
						}
						case 1: {
							this.applyStrategy1Rule(u);
							break;
						}
						case 2: {
							this.applyStrategy2Rule(u);
							break;
						}
						case 3: {
							this.applyStrategy3Rule(u);
							break;
						}
						case 4: {
							this.applyStrategy4Rule(u);
							break;
						}
						case 5: {
							this.applyStrategy5Rule(u);
							break;
						}
						case 6: {
							this.applyStrategy6Rule(u);
							break;
						}
						case 7: {
							this.applyStrategy7Rule(u);
							break;
						}
						case 8: {
							this.applyStrategy8Rule(u);
							break;
						}
						case 9: {
							this.applyStrategy9Rule(u);
							break;
						}
						}
					}
					this.board.setCursor(u.column, u.row);
					this.board.selectedUnit = u;
					this.board.fillMoveGrid((byte) 0);
					u.computeReach(this.board.moveGrid);
					this.board.showingRange = false;
					this.board.abilityPreview = false;
					this.state = 3;
					// Behavior 0 stays put: the reach grid is cleared and the unit's own cell is
					// the target.
					if (u.buffer[1] == 0) {
						this.board.fillMoveGrid((byte) 0);
						this.targetUnit = null;
						this.target[0] = u.column;
						this.target[1] = u.row;
						return;
					}
					int bestScore = 0;
					int bestDist = 99;
					this.targetUnit = null;
					for (int row = 0; row < this.board.moveGrid.length; ++row) {
						for (int col = 0; col < this.board.moveGrid[row].length; ++col) {
							final Unit occ = this.board.getUnitAt(col, row);
							// Candidates are cells with a positive moveGrid value that are empty
							// or hold the unit itself.
							if (this.board.moveGrid[row][col] <= 0 || (occ != null && occ != u)) {
								continue;
							}
							// Behavior 2 takes the candidate nearest a free base cell, first on
							// ties.
							if (u.buffer[1] == 2) {
								final int dist2 = this.distanceToFreeBaseCell(col, row);
								if (dist2 < bestDist) {
									bestDist = dist2;
									this.target[0] = (byte) col;
									this.target[1] = (byte) row;
								}
							} else {
								// Attack scores cover every enemy attackableCells reaches from
								// each rangeCells entry; the best records victim, destination and
								// pathTarget.
								if (u.kind != -1 || u == occ) {
									final byte[][] rangeSet = u.rangeCells(col, row);
									for (int k = 0; k < rangeSet.length; ++k) {
										final byte[][] targets = u.attackableCells(rangeSet[k][0], rangeSet[k][1], u.column, u.row);
										for (int n = 0; n < targets.length; ++n) {
											final Unit victim = this.board.getUnitAt(targets[n][0], targets[n][1]);
											if (victim != null && victim.side != u.side) {
												int score2 = this.scoreMove(u, col, row, victim, null);
												if (score2 > bestScore) {
													bestScore = score2;
													this.targetUnit = victim;
													this.target[0] = (byte) col;
													this.target[1] = (byte) row;
													this.pathTarget = rangeSet[k];
												}
											}
										}
									}
								}
								// The plain move for the same cell replaces the choice and clears
								// targetUnit only if it beats every score so far; an attack worth
								// 1077 survives a move worth 996.
								int score = this.scoreMove(u, col, row, null, null);
								if (score > bestScore) {
									bestScore = score;
									this.target[0] = (byte) col;
									this.target[1] = (byte) row;
									this.targetUnit = null;
								}
							}
						}
					}
					// Behavior 2 with no free base cell found keeps the unit in place.
					if (u.buffer[1] == 2 && bestDist == 99) {
						this.targetUnit = null;
						this.target[0] = u.column;
						this.target[1] = u.row;
					}
					return;
				}
				this.board.phase = 8;
				this.board.dialog = Popup.createPrompt(this.board, this.board.getText(76), null, 20);
			}
		}
	}

	/**
	 * Defaults to the first reachable cell in row order; for behavior 1 it takes the reachable
	 * cell closest to the unit's nearest enemy. Needs a selected unit and at least one reachable
	 * cell, and replaces the target array with the chosen cell.
	 */
	public void chooseTarget() {
		final byte[][] cells = this.collectReachableCells();
		int best = 0;
		if (this.board.selectedUnit.buffer[1] == 1) {
			final Unit threat = this.nearestEnemy(this.board.selectedUnit);
			int bestDist = 99;
			for (int i = 0; i < cells.length; ++i) {
				final int dist = Math.abs(threat.column - cells[i][0]) + Math.abs(threat.row - cells[i][1]);
				if (dist < bestDist) {
					bestDist = dist;
					best = i;
				}
			}
		}
		this.target = cells[best];
	}

	/**
	 * Cells come out as {column, row}, scanning rows top to bottom and columns left to right.
	 */
	public byte[][] collectReachableCells() {
		final Vector found = new Vector();
		for (int row = 0; row < this.board.moveGrid.length; ++row) {
			for (int col = 0; col < this.board.moveGrid[row].length; ++col) {
				if (this.board.moveGrid[row][col] > 0) {
					found.addElement(new byte[]{(byte) col, (byte) row});
				}
			}
		}
		final byte[][] result = new byte[found.size()][];
		found.copyInto(result);
		return result;
	}

	// Without a target the score depends only on the distance to the nearest enemy
	public int scoreMove(Unit u, int col, int row, Unit target, Unit extra) {
		// With a target: 1000 minus the travel distance, plus 100, plus the COUNTER_BONUS entry
		// minus the target's health. Example: 3 cells of travel, damage 40, health 60 gives 1077.
		// COUNTER_BONUS rows start at attacker kind 8.
		int score = 1000 - (Math.abs(col - u.column) + Math.abs(row - u.row));
		if (target != null) {
			score += 100;
			score += BattleView.COUNTER_BONUS[u.kind - 8][target.kind] - target.health;
		} else {
			// Example: a cell 4 steps from the nearest enemy of currentSide scores 996 before any
			// tile bonus.
			final Unit threat = this.nearestUnit(col, row);
			score = 1000 - (Math.abs(col - threat.column) + Math.abs(row - threat.row));
		}
		// Kinds 9 and 10 gain 1000 for each special tile entry at this cell whose third byte is 0
		// or -1.
		if (u.kind == 9 || u.kind == 10) {
			for (int i = 0; i < this.board.specialTiles.size(); ++i) {
				final byte[] tile = (byte[]) this.board.specialTiles.elementAt(i);
				if (tile[0] == col && tile[1] == row && (tile[2] == 0 || tile[2] == -1)) {
					score += 1000;
				}
			}
		}
		return score;
	}
}

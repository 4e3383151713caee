/*
 * Plays a one-on-one battle animation between an attacking and a defending unit and works out the
 * health each side is left with. The constructor copies stats, health and figure counts into
 * counts and picks the ground shown under each side. update runs once per frame: it first slides
 * the panels in, then steps a phase machine through the attack, the hit, an optional counterattack
 * and its hit. paint draws the current frame from the same fields. Damage changes only counts
 * during the fight; syncHp writes it back to the units, and until then paint shows the damage as
 * the difference between unit health and counts.
 */
package sword;

import java.util.Enumeration;
import java.util.Vector;

import app.telvodor.AnimatedSprite;
import app.telvodor.GameCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleView {
   static final int CELL = 8;
   static final int[][] DELTAS_A = new int[][]{{0, 0, 0, 65, 0, 0, 0}, {0, 0, 0, 65, 0, 65, 0}, {0, 0, 0, 0, 65, 0, -65}, {0, 0, 65, 0, 0, 65, 0}, {0, 0, 0, 0, 0, 0, 65}, {0, 0, 0, 0, 0, 65, 0}, {0, 65, 0, 0, 0, 0, 65}, {0, 0, 65, 0, 0, 0, -65}};
   static final int[][] COUNTER_BONUS = new int[][]{{0, 0, 0, 65, 65, 0, 0, 0}, {0, 0, 65, 0, 0, 65, 0, 0}, {0, 0, 65, 0, 0, 0, 0, -65}, {0, 0, 0, 65, 0, 0, 0, 0}, {0, 0, 0, 0, 65, 0, -65, 0}, {0, 0, 0, 0, 0, 65, 65, 0}, {0, 0, 65, 0, 0, 0, 0, 65}};
   Unit attacker;
   Unit defender;
   /**
    * Screen rectangle as x, y, width and height; paint clears and clips to it each frame, and the
    * right-hand panels start at width minus 88.
    */
   int[] panelBounds = new int[]{0, 0, 176, 208};
   /**
    * [0] is the slide offset, which update raises by 4 per frame from -30 until it equals exactly
    * 2 (eight frames), so any start value must be 2 more than a multiple of 4. [1] is the panel
    * height, and [2] and [3] are the top-left corner of the terrain strip.
    */
   int[] layoutOffsets = new int[]{-30, 30, -10, 33};
   /**
    * Five x, y pairs, one per figure slot; a unit showing n figures uses the first n pairs, and
    * hit bursts are placed relative to the pair of each figure that was lost.
    */
   int[] attackerSlots = new int[]{20, 63, 47, 35, 33, 101, 61, 72, 89, 43};
   int[] defenderSlots = new int[]{62, 131, 90, 103, 117, 75, 104, 145, 132, 117};
   /**
    * [0] to [3] are the x of the label glyphs, [4] to [7] the x of the four stat numbers, [8]
    * where the attacker's health line starts and [9] where the defender's health line ends.
    */
   int[] textXs = new int[]{9, 45, 99, 135, 23, 57, 113, 147, 20, 155};
   /**
    * Label row, stat row and health row; the health row subtracts the slide offset, so it moves up
    * as the panels slide in.
    */
   int[] textYs = new int[]{8, 12, 189};
   /**
    * [0],[1] and [2],[3] are the attacker's and defender's stat pair, [4] and [6] the health each
    * side is shown with, [5] and [7] the numbers after each separator, and [8],[9] the figure
    * counts at the start.
    */
   int[] counts = new int[]{100, 100, 100, 100, 99, 100, 99, 100, 5, 5};
   int[] spacings = new int[]{80, 80, 40, 40};
   /**
    * Frames counted since the current phase began; it does not count while the panels are still
    * sliding.
    */
   int timer = 0;
   /**
    * Set when a hit phase starts, so the next paint creates the burst effects once and then clears
    * it.
    */
   boolean needsInit;
   Image bgImage;
   Image frameImage;
   Image tileImage;
   Image iconImage;
   DigitFont labelDigits;
   DigitFont borderTiles;
   DigitFont terrainGlyphs;
   DigitFont smallDigits;
   /**
    * Horizontal jitter for the attacker's figures; update flips its sign every frame while it is
    * nonzero.
    */
   int shake = 0;
   int defenderShake = 0;
   /**
    * Cleared when the attacker is of kind 2, 4, 10 or 13, or when the attacker's kind has an
    * attack range above 1, so phase 2 ends the battle without a counterattack.
    */
   boolean canRetaliate = true;
   /**
    * 0 attack, 1 defender hit, 2 counterattack check, 3 counterattack, 4 attacker hit, 5 and 7
    * extra effect animations; -1 has no case, so once it is set only the jitter and sprites keep
    * advancing.
    */
   int phase = 0;
   /**
    * 0 normal, 1 for unit kind 4 (runs an extra effect before damage), 2 for unit kind 13 (uses
    * animation 2 to attack).
    */
   int attackerKind = 0;
   int defenderKind = 0;
   /**
    * Glyph indexes of the ground edge drawn at the diagonal seam; the defender's index is one
    * above the attacker's class index.
    */
   int attackerEdge;
   int defenderEdge;
   /**
    * Either a terrain glyph index with the sign bit set or, with the sign bit clear, a map tile id
    * to draw with the map's own tiles.
    */
   int attackerCode;
   int defenderCode;
   BattleScreen game;
   AnimatedSprite attackerEffect;
   AnimatedSprite defenderEffect;
   /**
    * Live HitBurst effects: paint creates and draws them, and update ages them and removes the
    * expired ones.
    */
   Vector popups;
   HitBurst lastPopup;

   public BattleView(Unit attacker, Unit defender, BattleScreen game) {
      this.attacker = attacker;
      this.defender = defender;
      // Stats are looked up per kind and level, so two units of the same kind can show different
      // numbers.
      this.counts[0] = Unit.statTable[attacker.kind][attacker.level][0];
      this.counts[1] = Unit.statTable[attacker.kind][attacker.level][1];
      this.counts[2] = Unit.statTable[defender.kind][defender.level][0];
      this.counts[3] = Unit.statTable[defender.kind][defender.level][1];
      this.counts[4] = attacker.health;
      this.counts[6] = defender.health;
      // Kinds 0 and 8 are always drawn as a single figure, whatever their health; every other kind
      // gets one figure per 20 health, rounded up.
      if (attacker.kind != 0 && attacker.kind != 8) {
         this.counts[8] = this.ticksFor(attacker.health);
      } else {
         this.counts[8] = 1;
      }

      if (defender.kind != 0 && defender.kind != 8) {
         this.counts[9] = this.ticksFor(defender.health);
      } else {
         this.counts[9] = 1;
      }

      this.game = game;
      this.borderTiles = BattleScreen.frameSheet;
      this.smallDigits = BattleScreen.paletteSheet;
      this.labelDigits = BattleScreen.hudSheet;
      this.terrainGlyphs = new DigitFont(this.game.canvas.getImage(6), 16);
      this.popups = new Vector(15);
      // the high bit marks a code drawn from the terrain glyph sheet instead of the map
      this.attackerCode = this.codeOf(game.map.tileAt(attacker.pixelX, attacker.pixelY));
      if (this.attackerCode == -1) {
         this.attackerCode = this.classOf(game.map.tileAt(attacker.pixelX, attacker.pixelY));
      } else {
         this.attackerCode |= Integer.MIN_VALUE;
      }

      // classIndex returns even indexes for the attacker; the increment below selects the odd
      // glyph next to each one for the defender's side of the seam.
      this.attackerEdge = this.classIndex(game.map.tileAt(attacker.pixelX, attacker.pixelY));
      this.defenderCode = this.codeOf(game.map.tileAt(defender.pixelX, defender.pixelY));
      if (this.defenderCode == -1) {
         this.defenderCode = this.classOf(game.map.tileAt(defender.pixelX, defender.pixelY));
      } else {
         this.defenderCode |= Integer.MIN_VALUE;
      }

      this.defenderEdge = this.classIndex(game.map.tileAt(defender.pixelX, defender.pixelY));
      ++this.defenderEdge;
      if (attacker.kind == 4) {
         this.attackerKind = 1;
      }

      if (attacker.kind == 13) {
         this.attackerKind = 2;
      }

      if (defender.kind == 4) {
         this.defenderKind = 1;
      }

      if (defender.kind == 13) {
         this.defenderKind = 2;
      }

      // The counterattack depends only on the attacker: listed kinds and any kind with an attack
      // range above 1 cannot be answered.
      if (attacker.kind != 2 && attacker.kind != 10 && attacker.kind != 4 && attacker.kind != 13) {
         if (Unit.attackRange[attacker.kind] > 1) {
            this.canRetaliate = false;
         }
      } else {
         this.canRetaliate = false;
      }

   }

   /**
    * Draws the whole frame from the current fields and changes only popups and needsInit. It
    * leaves the clip set to the full screen or to the last glyph drawn.
    */
   void paint(Graphics g) {
      g.clipRect(this.panelBounds[0], this.panelBounds[1], this.panelBounds[2], this.panelBounds[3]);
      g.setColor(0);
      g.fillRect(this.panelBounds[0], this.panelBounds[1], this.panelBounds[2], this.panelBounds[3]);
      // Top panels sit at the slide offset minus 1, so they start at y -31, mostly off screen, and
      // settle at y 1 once the offset reaches 2.
      drawPanel(0, this.layoutOffsets[0] - 1, 88, this.layoutOffsets[1], g, this.borderTiles, 12632256);
      drawPanel(this.panelBounds[2] - 88, this.layoutOffsets[0] - 1, 88, this.layoutOffsets[1], g, this.borderTiles, 12632256);
      // Bottom panels sit at 208 - (30 + offset) - 1: y 207 at the start, rising to y 175 once the
      // slide ends.
      drawPanel(0, this.panelBounds[3] - (this.layoutOffsets[1] + this.layoutOffsets[0]) - 1, 88, this.layoutOffsets[1], g, this.borderTiles, 12632256);
      drawPanel(this.panelBounds[2] - 88, this.panelBounds[3] - (this.layoutOffsets[1] + this.layoutOffsets[0]) - 1, 88, this.layoutOffsets[1], g, this.borderTiles, 12632256);
      g.setClip(this.panelBounds[0], this.panelBounds[1], this.panelBounds[2], this.panelBounds[3]);
      this.labelDigits.drawDigit(0, this.textXs[0], this.textYs[0] + this.layoutOffsets[0], g);
      this.labelDigits.drawDigit(0, this.textXs[2], this.textYs[0] + this.layoutOffsets[0], g);
      this.labelDigits.drawDigit(1, this.textXs[1], this.textYs[0] + this.layoutOffsets[0], g);
      this.labelDigits.drawDigit(1, this.textXs[3], this.textYs[0] + this.layoutOffsets[0], g);
      // The labels left the clip on their last glyph, so the full screen is restored before the
      // numbers.
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      drawNumber(this.counts[0], this.textXs[4], this.textYs[1] + this.layoutOffsets[0], g, 0, this.smallDigits);
      drawNumber(this.counts[1], this.textXs[5], this.textYs[1] + this.layoutOffsets[0], g, 0, this.smallDigits);
      drawNumber(this.counts[2], this.textXs[6], this.textYs[1] + this.layoutOffsets[0], g, 0, this.smallDigits);
      drawNumber(this.counts[3], this.textXs[7], this.textYs[1] + this.layoutOffsets[0], g, 0, this.smallDigits);
      // The health row is at 189 minus the offset, y 219 (off screen) at the start and y 187 at
      // the end; the attacker's line runs counts[4], glyph 10, then counts[5], left to right.
      int textX = drawNumber(this.counts[4], this.textXs[8], this.textYs[2] - this.layoutOffsets[0], g, 0, this.smallDigits);
      this.smallDigits.drawDigit(10, textX, this.textYs[2] - this.layoutOffsets[0], g);
      textX += this.smallDigits.glyphWidth;
      drawNumber(this.counts[5], textX, this.textYs[2] - this.layoutOffsets[0], g, 0, this.smallDigits);
      // Defender health is right-aligned ending at textXs[9]: counts[7] first, then the separator
      // and counts[6] to its left.
      textX = drawNumber(this.counts[7], this.textXs[9], this.textYs[2] - this.layoutOffsets[0], g, 1, this.smallDigits);
      textX -= this.smallDigits.glyphWidth;
      this.smallDigits.drawDigit(10, textX, this.textYs[2] - this.layoutOffsets[0], g);
      drawNumber(this.counts[6], textX, this.textYs[2] - this.layoutOffsets[0], g, 1, this.smallDigits);
      // pos is the running cell position, reset to layoutOffsets[2] at the start of each row.
      int[] pos = new int[]{this.layoutOffsets[2], this.layoutOffsets[3]};
      int split = 5;

      // diagonal terrain strip: attacker's ground on the left, defender's on the right
      for(int row = 0; row < 5; ++row) {
         for(int col = 0; col < 7; ++col) {
            // split drops by one per row, so the seam walks diagonally: row 0 has five attacker
            // cells, the seam and one defender cell, while row 4 has one attacker cell, the seam
            // and five defender cells.
            if (col < split) {
               if ((this.attackerCode & Integer.MIN_VALUE) != 0) {
                  this.terrainGlyphs.drawDigit(this.attackerCode & Integer.MAX_VALUE, pos[0], pos[1], g);
               } else {
                  this.game.map.drawTile(g, pos[0], pos[1], this.attackerCode);
               }
            } else if (col == split) {
               // Both edge glyphs are drawn on the same cell, the defender's over the attacker's,
               // so the seam blends the two grounds.
               this.terrainGlyphs.drawDigit(this.attackerEdge, pos[0], pos[1], g);
               this.terrainGlyphs.drawDigit(this.defenderEdge, pos[0], pos[1], g);
            } else if ((this.defenderCode & Integer.MIN_VALUE) != 0) {
               this.terrainGlyphs.drawDigit(this.defenderCode & Integer.MAX_VALUE, pos[0], pos[1], g);
            } else {
               this.game.map.drawTile(g, pos[0], pos[1], this.defenderCode);
            }

            pos[0] += this.terrainGlyphs.glyphWidth;
         }

         pos[0] = this.layoutOffsets[2];
         pos[1] += this.terrainGlyphs.glyphHeight;
         --split;
      }

      // Figures shrink as health falls; with 0 health, kinds 0 and 8 also vanish, otherwise they
      // stay as one figure.
      int count = this.ticksFor(this.counts[4]);
      if (count != 0 && (this.attacker.kind == 0 || this.attacker.kind == 8)) {
         count = 1;
      }

      for(int slot = 0; slot < count; ++slot) {
         if (this.attacker.kind != 0 && this.attacker.kind != 8) {
            this.attacker.sprite.paint(g, this.attackerSlots[slot * 2] + this.shake, this.attackerSlots[slot * 2 + 1]);
            if (this.attackerEffect != null) {
               this.attackerEffect.paint(g, this.attackerSlots[slot * 2] + this.shake, this.attackerSlots[slot * 2 + 1]);
            }
         } else {
            // Kinds 0 and 8 draw their single figure 10 pixels right of slot 0 and never show the
            // effect sprite.
            this.attacker.sprite.paint(g, this.attackerSlots[slot * 2] + this.shake + 10, this.attackerSlots[slot * 2 + 1]);
         }
      }

      if (this.phase == 1) {
         if (this.needsInit) {
            // Runs from the figure count for the new health up to the starting count, so only lost
            // figures burst; e.g. health 100 down to 35 gives ticks 2, 3 and 4.
            for(int tick = this.ticksFor(this.counts[6]); tick < this.counts[9]; ++tick) {
               HitBurst popup = new HitBurst(this.defenderSlots[tick * 2] + 10, this.defenderSlots[tick * 2 + 1] + 10);
               this.popups.addElement(popup);
               popup = new HitBurst(this.defenderSlots[tick * 2] + 28, this.defenderSlots[tick * 2 + 1] + 14);
               // Negative ages delay the second and third bursts by 4 and 6 frames, so each lost
               // figure bursts three times in turn.
               popup.age = -4;
               this.popups.addElement(popup);
               popup = new HitBurst(this.defenderSlots[tick * 2] + 20, this.defenderSlots[tick * 2 + 1] + 30);
               popup.age = -6;
               this.popups.addElement(popup);
            }

            this.needsInit = false;
         }

         if (!this.popups.isEmpty()) {
            Enumeration e = this.popups.elements();

            while(e.hasMoreElements()) {
               ((HitBurst)e.nextElement()).paint(g);
            }
         }

         if (this.timer >= 10) {
            if (this.defender.kind != 0 && this.defender.kind != 8) {
               // Unit health still holds the pre-battle value, so this is the damage dealt; from
               // frame 10 it rises one pixel per frame.
               drawNumber(this.defender.health - this.counts[6], 100, 100 - this.timer, g, 0, this.smallDigits);
            } else {
               drawNumber(this.defender.health - this.counts[6], this.defenderSlots[0] + 45, this.defenderSlots[1] - 20 - this.timer, g, 0, this.smallDigits);
            }
         }
      }

      count = this.ticksFor(this.counts[6]);
      if (count != 0 && (this.defender.kind == 0 || this.defender.kind == 8)) {
         count = 1;
      }

      for(int slot = 0; slot < count; ++slot) {
         if (this.defender.kind != 0 && this.defender.kind != 8) {
            this.defender.sprite.paint(g, this.defenderSlots[slot * 2] + this.defenderShake, this.defenderSlots[slot * 2 + 1]);
            if (this.defenderEffect != null) {
               this.defenderEffect.paint(g, this.defenderSlots[slot * 2] + this.defenderShake, this.defenderSlots[slot * 2 + 1]);
            }
         } else {
            // Single-figure kinds are drawn 40 right of and 20 above slot 0.
            this.defender.sprite.paint(g, this.defenderSlots[slot * 2] + this.defenderShake + 40, this.defenderSlots[slot * 2 + 1] - 20);
         }
      }

      if (this.phase == 4) {
         if (this.needsInit) {
            for(int tick = this.ticksFor(this.counts[4]); tick < this.counts[8]; ++tick) {
               HitBurst popup = new HitBurst(this.attackerSlots[tick * 2] + 10, this.attackerSlots[tick * 2 + 1] + 10);
               this.popups.addElement(popup);
               popup = new HitBurst(this.attackerSlots[tick * 2] + 28, this.attackerSlots[tick * 2 + 1] + 14);
               popup.age = -4;
               this.popups.addElement(popup);
               popup = new HitBurst(this.attackerSlots[tick * 2] + 20, this.attackerSlots[tick * 2 + 1] + 30);
               popup.age = -6;
               this.popups.addElement(popup);
            }

            this.needsInit = false;
         }

         if (!this.popups.isEmpty()) {
            Enumeration e = this.popups.elements();

            while(e.hasMoreElements()) {
               ((HitBurst)e.nextElement()).paint(g);
            }
         }

         if (this.timer >= 10) {
            if (this.attacker.kind != 0 && this.attacker.kind != 8) {
               drawNumber(this.attacker.health - this.counts[4], 60, 60 - this.timer, g, 0, this.smallDigits);
            } else {
               drawNumber(this.attacker.health - this.counts[4], this.attackerSlots[0] + 15, this.attackerSlots[1] - this.timer, g, 0, this.smallDigits);
            }
         }
      }

   }

   /**
    * Steps one frame: slides the panels while the offset is not 2, otherwise advances the phase
    * machine, then flips the jitter and advances all sprites.
    */
   void update() {
      if (this.layoutOffsets[0] != 2) {
         this.layoutOffsets[0] += 4;
      } else {
         ++this.timer;
         switch(this.phase) {
         case 0:
            // The attack starts 15 frames after the slide ends, playing animation 2 for
            // attackerKind 2 and animation 1 otherwise, with sound 1.
            if (this.timer == 15) {
               if (this.attackerKind == 2) {
                  this.attacker.sprite.play(2, false);
               } else {
                  this.attacker.sprite.play(1, false);
               }

               BattleScreen.playMusic(1, 1);
            }

            if (this.attacker.sprite.finished) {
               switch(this.attackerKind) {
               // Kind 1 plays animation 1 again and moves to phase 5, where damage waits for an
               // extra effect to finish.
               case 1:
                  this.attacker.sprite.play(1, false);
                  this.defenderShake = 0;
                  this.phase = 5;
                  break;
               default:
                  // Shown health is clamped at 0; damage is at least 5, so a hit always lowers it.
                  this.counts[6] = this.defender.health - damage(this.attacker, this.defender);
                  if (this.counts[6] < 0) {
                     this.counts[6] = 0;
                  }

                  this.attacker.sprite.play(0, true);
                  this.defenderShake = 0;
                  ++this.phase;
                  this.needsInit = true;
               }

               this.timer = 0;
            }
            break;
         case 1:
            // The break skips popup aging on this frame; the jitter is set once and flipped each
            // frame until frame 10 clears it.
            if (this.timer == 5) {
               this.defenderShake = 2;
               break;
            }

            if (this.timer == 10) {
               this.defenderShake = 0;
            }

            // Expired bursts are dropped here; once the list is empty, needsInit is cleared as
            // well.
            if (!this.popups.isEmpty()) {
               Enumeration e = this.popups.elements();

               while(e.hasMoreElements()) {
                  HitBurst popup = (HitBurst)e.nextElement();
                  popup.advance();
                  if (popup.expired) {
                     this.popups.removeElement(popup);
                  }
               }
            } else {
               this.needsInit = false;
            }

            // At frame 20 a defeated defender ends the battle at once; otherwise timer resets for
            // the counterattack check.
            if (this.timer == 20) {
               if (this.counts[6] <= 0) {
                  this.phase = -1;
               } else {
                  ++this.phase;
                  this.timer = 0;
               }
            }
            break;
         case 2:
            // Phase 2 lasts one frame: it starts the defender's animation and moves on, or ends
            // the battle.
            if (this.canRetaliate) {
               if (this.defenderKind == 2) {
                  this.defender.sprite.play(2, false);
               } else {
                  this.defender.sprite.play(1, false);
               }

               BattleScreen.playMusic(1, 1);
               ++this.phase;
               break;
            }

            this.phase = -1;
            return;
         case 3:
            // Waits for the defender's counterattack animation; defenderKind 1 detours through
            // phase 7 before damage is applied.
            if (this.defender.sprite.finished) {
               this.timer = 0;
               switch(this.defenderKind) {
               case 1:
                  this.defender.sprite.play(2, false);
                  this.phase = 7;
                  break;
               default:
                  // Same clamp as the attacker's hit, using the defender's stats against the
                  // attacker.
                  this.counts[4] = this.attacker.health - damage(this.defender, this.attacker);
                  if (this.counts[4] < 0) {
                     this.counts[4] = 0;
                  }

                  this.defender.sprite.play(0, true);
                  this.shake = 0;
                  ++this.phase;
                  this.needsInit = true;
               }
            }
            break;
         case 4:
            // Both jitter frames break early, so popups age only on the other frames of this
            // phase.
            if (this.timer == 5) {
               this.shake = 2;
               break;
            }

            if (this.timer == 10) {
               this.shake = 0;
               break;
            }

            if (!this.popups.isEmpty()) {
               Enumeration e = this.popups.elements();

               while(e.hasMoreElements()) {
                  HitBurst popup = (HitBurst)e.nextElement();
                  popup.advance();
                  if (popup.expired) {
                     this.popups.removeElement(popup);
                  }
               }
            } else {
               this.needsInit = false;
            }

            // The attacker hit is the last step, so the battle ends at frame 20 even when both
            // sides survive.
            if (this.timer == 20) {
               this.phase = -1;
            }
            break;
         case 5:
            // Waits for the attack animation, then plays animation 3 on a copy of the sprite as an
            // overlay; the hit is applied only when the overlay finishes.
            if (this.attackerEffect == null) {
               if (this.attacker.sprite.finished) {
                  this.attackerEffect = this.attacker.sprite.copy();
                  this.attackerEffect.play(3, false);
               }
            } else if (this.attackerEffect.finished) {
               this.counts[6] = this.defender.health - damage(this.attacker, this.defender);
               if (this.counts[6] < 0) {
                  this.counts[6] = 0;
               }

               this.attacker.sprite.play(0, true);
               this.phase = 1;
               this.needsInit = true;
               this.timer = 0;
               this.attackerEffect = null;
            }
            break;
         case 7:
            // Mirrors phase 5 for the defender, with animation 2 on the copy, and continues into
            // the attacker's hit phase.
            if (this.defenderEffect == null) {
               if (this.defender.sprite.finished) {
                  this.defenderEffect = this.defender.sprite.copy();
                  this.defenderEffect.play(2, false);
               }
            } else if (this.defenderEffect.finished) {
               this.counts[4] = this.attacker.health - damage(this.defender, this.attacker);
               if (this.counts[4] < 0) {
                  this.counts[4] = 0;
               }

               this.defender.sprite.play(0, true);
               this.phase = 1;
               this.needsInit = true;
               this.timer = 0;
               this.defenderEffect = null;
               this.phase = 4;
            }
         }
      }

      // Flipping between +2 and -2 each frame makes the hit unit jitter sideways until its phase
      // resets the value to 0.
      if (this.shake != 0) {
         this.shake = -this.shake;
      }

      if (this.defenderShake != 0) {
         this.defenderShake = -this.defenderShake;
      }

      this.attacker.sprite.advance();
      this.defender.sprite.advance();
      if (this.attackerEffect != null) {
         this.attackerEffect.advance();
      }

      if (this.defenderEffect != null) {
         this.defenderEffect.advance();
      }

   }

   // align 1 right-aligns the number ending at x; returns the x left of it for align 1, after it for align 0
   public static int drawNumber(int value, int x, int y, Graphics g, int align, DigitFont font) {
      // Starts at 10000, so up to five digits are printed; right alignment only reserves width for
      // up to three.
      int divisor = 10000;
      boolean started = false;
      int result = 0;
      if (align == 1) {
         x -= font.glyphWidth;
         // Width is reserved for one, two or three digits; e.g. value 57 at x 100 with 6-pixel
         // glyphs starts at 88 and returns 88.
         if (value > 9) {
            x -= font.glyphWidth;
         }

         if (value >= 100) {
            x -= font.glyphWidth;
         }

         result = x;
      }

      // Zero or negative values print a single 0 and return the position after it, in both
      // alignments.
      if (value <= 0) {
         font.drawDigit(0, x, y, g);
         x += font.glyphWidth;
         return x;
      } else {
         while(divisor != 0) {
            int digit = value / divisor;
            if (started) {
               font.drawDigit(digit, x, y, g);
            } else {
               // Leading zero digits are skipped until the first nonzero digit, but the ones digit
               // is always printed. E.g. 57 at x 20 with 6-pixel glyphs draws 5 at 20 and 7 at 26,
               // and align 0 returns 32.
               if (digit == 0 && divisor != 1) {
                  divisor /= 10;
                  continue;
               }

               started = true;
               font.drawDigit(digit, x, y, g);
            }

            value %= divisor;
            divisor /= 10;
            x += font.glyphWidth;
         }

         if (align == 0) {
            result = x;
         }

         return result;
      }
   }

   /**
    * Bands by health: up to 10 is 1, then 40, 60 and 80 bound levels 2 to 4, and above 80 is 5.
    */
   public static int levelOf(int health) {
      if (health <= 10) {
         return 1;
      } else if (health <= 40) {
         return 2;
      } else if (health <= 60) {
         return 3;
      } else {
         return health <= 80 ? 4 : 5;
      }
   }

   /**
    * Figure count: 0 only for exactly 0 health, then one more figure per 20 health band, up to 5
    * above 80.
    */
   int ticksFor(int health) {
      if (health == 0) {
         return 0;
      } else if (health <= 20) {
         return 1;
      } else if (health <= 40) {
         return 2;
      } else if (health <= 60) {
         return 3;
      } else {
         return health <= 80 ? 4 : 5;
      }
   }

   /**
    * Attack scales with the attacker's health and its health level; the target's defence is
    * weighed by its health and the attacker's level, then divided by 1000.
    */
   public static int damage(Unit from, Unit to) {
      byte attack = Unit.statTable[from.kind][from.level][0];
      int level = levelOf(from.health);
      // E.g. attack 5 at health 100 (level 5) gives (500 + 500) / 100 = 10; defence 2 at health
      // 100 gives (200 + 500) * 5 / 1000 = 3; result 7.
      int result = (attack * from.health + level * 100) / 100 - (Unit.statTable[to.kind][to.level][1] * to.health + level * 100) * level / 1000;
      // Any result of 5 or less, negative included, becomes 5.
      if (result <= 5) {
         result = 5;
      }

      return result;
   }

   /**
    * Tiles 2 and 3 map to terrain glyph 14, tile 19 to glyph 15, and any other tile to -1, meaning
    * it is drawn from the map.
    */
   int codeOf(int tile) {
      return tile != 3 && tile != 2 ? (tile == 19 ? 15 : -1) : 14;
   }

   /**
    * Picks one map tile to represent the tile's group: 0, 1 and 4 to 17 become 0; 2 and 3 become
    * 2; 20 to 33 become 20; 46 to 50 become 46; 18 and 19 stay; anything else becomes 34.
    */
   int classOf(int tile) {
      return tile != 0 && tile != 1 && (tile < 4 || tile > 17) ? (tile != 2 && tile != 3 ? (tile == 18 ? 18 : (tile == 19 ? 19 : (tile >= 20 && tile <= 33 ? 20 : (tile < 46 || tile > 50 ? 34 : 46)))) : 2) : 0;
   }

   /**
    * Uses the same groups as classOf but returns even edge-glyph indexes 0 to 12; the defender
    * adds one to reach the odd glyph beside it.
    */
   int classIndex(int tile) {
      return tile != 0 && tile != 1 && (tile < 4 || tile > 17) ? (tile == 18 ? 2 : ((tile == 3 || tile == 2) ? 4 : ((tile == 19) ? 6 : ((tile >= 20 && tile <= 33) ? 8 : ((tile < 46 || tile > 50) ? 10 : 12))))) : 0;
   }

   /**
    * Fills the box, draws the outline and two-tone border strips between the corner glyphs, then
    * stamps corner glyphs 0 to 3. The clip is left on the box, so callers must reset it.
    */
   public static void drawPanel(int x, int y, int width, int height, Graphics g, DigitFont tiles, int fillColor) {
      g.setClip(x, y, width, height);
      g.setColor(fillColor);
      g.fillRect(x, y, width, height);
      g.setColor(995895);
      g.drawRect(x, y, width - 1, height - 1);
      int right = x + width - tiles.glyphWidth;
      int bottom = y + height - tiles.glyphHeight;
      g.setColor(13103864);
      g.drawLine(x + tiles.glyphWidth, y + 1, right, y + 1);
      g.drawLine(x + tiles.glyphWidth, y + height - 2, right, y + height - 2);
      g.drawLine(x + 1, y + tiles.glyphHeight, x + 1, bottom);
      g.drawLine(x + width - 2, y + tiles.glyphHeight, x + width - 2, bottom);
      g.setColor(2588545);
      g.drawLine(x + tiles.glyphWidth, y + 5, right, y + 5);
      g.drawLine(x + tiles.glyphWidth, y + height - 6, right, y + height - 6);
      g.drawLine(x + 5, y + tiles.glyphHeight, x + 5, bottom);
      g.drawLine(x + width - 6, y + tiles.glyphHeight, x + width - 6, bottom);
      g.setColor(8378329);
      g.fillRect(x + tiles.glyphWidth, y + 2, right - x - tiles.glyphWidth, 3);
      g.fillRect(x + tiles.glyphWidth, y + height - 5, right - x - tiles.glyphWidth, 3);
      g.fillRect(x + 2, y + tiles.glyphHeight, 3, bottom - tiles.glyphHeight);
      g.fillRect(x + width - 5, y + tiles.glyphHeight, 3, bottom - tiles.glyphHeight);
      tiles.drawDigit(0, x, y, g);
      tiles.drawDigit(1, right, y, g);
      tiles.drawDigit(2, x, bottom, g);
      tiles.drawDigit(3, right, bottom, g);
   }

   /**
    * Uses the small plain system font and clips to the text's own bounds, leaving that clip, font
    * and color set for later drawing.
    */
   public static void drawText(String text, int x, int y, Graphics g, int color) {
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      int width = g.getFont().stringWidth(text);
      int height = g.getFont().getHeight();
      g.setColor(color);
      g.setClip(x, y, width, height);
      g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Writes the shown health back to both units; call it only after the damage numbers are no
    * longer painted, since they are computed from the old unit health.
    */
   public void syncHp() {
      this.attacker.health = (byte)this.counts[4];
      this.defender.health = (byte)this.counts[6];
   }
}

/*
 * Runs scripted conversations on a battle screen as state machines that move forward one step per
 * update. update picks a script by scriptId, and step selects what that script does next. A script
 * hides every unit by moving game.units into queue, slides the panel up from below the screen, and
 * alternates showText and waitInput for each message. It then slides the panel away, and
 * advanceQueue puts the units back one at a time while the view follows each one. The game object
 * is shared state: scripts raise and reset its subState, set autoEndTurn, read text through
 * getText and finally call finishStage.
 */
package sword;

import java.util.Vector;

import app.telvodor.GameCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DialogBox {
   /**
    * Current position in the running script; each helper that finishes its part adds one, 200
    * means the units are all back, and -1 means finishStage has been called.
    */
   public int step = 0;
   /**
    * Update counter for advanceQueue, which puts back one unit each time it passes 10 and then
    * resets it.
    */
   public int tick = 0;
   Font font = BattleScreen.font;
   public short posX = 0;
   /**
    * Top edge of the panel; it starts at screenHeight, just off the bottom, and slideUp and
    * slideOut move it by 8 per update.
    */
   public short posY = 0;
   public short width = 0;
   public short height = 0;
   public byte scriptId = 0;
   public BattleScreen game = null;
   public TextBox textBox;
   /**
    * Index of the first of the two wrapped lines shown; waitInput raises it and showText resets
    * it.
    */
   public int firstLine = 0;
   /**
    * Next index in queue for advanceQueue to put back on the map.
    */
   public int queueIndex = 0;
   /**
    * While true, paint draws the panel background.
    */
   boolean visible = false;
   /**
    * While true, paint draws the portrait, the text and the menu icon.
    */
   boolean waiting = false;
   public Image portraits;
   public int frame = 0;
   public int animFrame = 0;
   /**
    * Units taken off the map by flushQueue, in the order advanceQueue returns them.
    */
   public Vector queue = new Vector();
   /**
    * runIntro stays at step 2 for as long as this is non-null.
    */
   public Popup prompt = null;
   public byte portrait = -1;

   /**
    * Places the panel below the screen, full width and 57 pixels high; the text box is 35 pixels
    * narrower because paint draws the text 35 pixels in from the left.
    */
   public DialogBox(BattleScreen game, int scriptId) {
      this.game = game;
      this.scriptId = (byte)scriptId;
      this.posX = 0;
      this.posY = (short)GameCanvas.screenHeight;
      this.width = (short)GameCanvas.screenWidth;
      this.height = 57;
      this.portraits = game.canvas.getImage(8);
      this.textBox = new TextBox(this.width - 35, this.height, 2);
      this.textBox.color = 0;
      this.step = 0;
   }

   /**
    * Step 0 of every script: shows the panel with its text hidden, raises game.subState and takes
    * the units off the map.
    */
   public void start() {
      this.visible = true;
      this.waiting = false;
      this.game.subState++;
      this.flushQueue();
   }

   /**
    * Empties game.units into queue, keeping the order within each group but placing units of kind
    * 7 or lower before all others; e.g. kinds 9, 3, 8, 1 are queued as 3, 1, 9, 8. New units go
    * after anything already in queue.
    */
   public void flushQueue() {
      Vector lowUnits = new Vector();
      Vector highUnits = new Vector();

      for(int i = 0; i < this.game.units.size(); ++i) {
         Unit unit = (Unit)this.game.units.elementAt(i);
         if(unit.kind <= 7) {
            lowUnits.addElement(unit);
         } else {
            highUnits.addElement(unit);
         }
      }

      // Units are removed only after both groups are collected, so the loop above reads a vector
      // that does not change under it.
      this.game.units.removeAllElements();

      for(int j = 0; j < lowUnits.size(); ++j) {
         this.queue.addElement(lowUnits.elementAt(j));
      }

      for(int j = 0; j < highUnits.size(); ++j) {
         this.queue.addElement(highUnits.elementAt(j));
      }

   }

   /**
    * Unlike the other scripts, the intro shows a popup prompt before the panel slides up, and
    * steps 6 and 7 only use up one update each.
    */
   public void runIntro() {
      switch(this.step) {
      case 0:
         this.start();
         ++this.step;
         return;
      case 1:
         this.prompt = Popup.createPrompt(this.game, this.game.getText(80), null, -1);
         ++this.step;
         return;
      case 2:
         // Moving past the prompt depends on prompt being set back to null outside this class;
         // until then each update leaves the step at 2.
         if(this.prompt == null) {
            ++this.step;
            return;
         }
         break;
      case 3:
         this.slideUp();
         return;
      case 4:
         this.showText(this.game.getText(20), 1);
         return;
      case 5:
      case 9:
         this.waitInput();
         return;
      case 6:
         ++this.step;
         return;
      case 7:
         ++this.step;
         return;
      case 8:
         this.showText(this.game.getText(22), 1);
         return;
      case 10:
         // Hiding the text before slideOut keeps the portrait, text and menu icon from being drawn
         // while the panel moves away.
         this.waiting = false;
         ++this.step;
         return;
      case 11:
         this.slideOut();
         return;
      case 12:
         this.advanceQueue();
      }

   }

   /**
    * Uses the layout shared by the numbered scripts: step 0 starts, step 1 slides up, and each
    * even step from 2 loads a message that the odd step after it waits on. The last three steps
    * hide the text, slide out and return the units. Since showText and waitInput each add one to
    * step, inserting a message means moving every later case up by two.
    */
   public void runScript1() {
      switch(this.step) {
      case 0:
         this.start();
         ++this.step;
         return;
      case 1:
         this.slideUp();
         return;
      case 2:
         this.showText(this.game.getText(23), 1);
         return;
      case 3:
      case 5:
      case 7:
      case 9:
      case 11:
      case 13:
         this.waitInput();
         return;
      case 4:
         this.showText(this.game.getText(24), 2);
         return;
      case 6:
         this.showText(this.game.getText(21), 1);
         return;
      case 8:
         this.showText(this.game.getText(25), -1);
         return;
      case 10:
         this.showText(this.game.getText(26), -1);
         return;
      case 12:
         this.showText(this.game.getText(27), 1);
         return;
      case 14:
         this.waiting = false;
         ++this.step;
         return;
      case 15:
         this.slideOut();
         return;
      case 16:
         this.advanceQueue();
      }

   }

   /**
    * Same layout as runScript1 with six other messages; step 16 stays in advanceQueue over many
    * updates until every unit is back.
    */
   public void runScript2() {
      switch(this.step) {
      case 0:
         this.start();
         ++this.step;
         return;
      case 1:
         this.slideUp();
         return;
      case 2:
         this.showText(this.game.getText(28), 1);
         return;
      case 3:
      case 5:
      case 7:
      case 9:
      case 11:
      case 13:
         this.waitInput();
         return;
      case 4:
         this.showText(this.game.getText(29), 2);
         return;
      case 6:
         this.showText(this.game.getText(30), -1);
         return;
      case 8:
         this.showText(this.game.getText(31), 1);
         return;
      case 10:
         this.showText(this.game.getText(21), 2);
         return;
      case 12:
         this.showText(this.game.getText(32), -1);
         return;
      case 14:
         this.waiting = false;
         ++this.step;
         return;
      case 15:
         this.slideOut();
         return;
      case 16:
         this.advanceQueue();
      }

   }

   /**
    * Eight messages, so the closing steps move to 18, 19 and 20; portrait 0 selects the leftmost
    * frame of the portrait image.
    */
   public void runScript3() {
      switch(this.step) {
      case 0:
         this.start();
         ++this.step;
         return;
      case 1:
         this.slideUp();
         return;
      case 2:
         this.showText(this.game.getText(33), -1);
         return;
      case 3:
      case 5:
      case 7:
      case 9:
      case 11:
      case 13:
      case 15:
      case 17:
         this.waitInput();
         return;
      case 4:
         this.showText(this.game.getText(34), -1);
         return;
      case 6:
         this.showText(this.game.getText(35), 2);
         return;
      case 8:
         this.showText(this.game.getText(36), 0);
         return;
      case 10:
         this.showText(this.game.getText(21), 1);
         return;
      case 12:
         this.showText(this.game.getText(37), 1);
         return;
      case 14:
         this.showText(this.game.getText(38), 0);
         return;
      case 16:
         this.showText(this.game.getText(39), -1);
         return;
      case 18:
         this.waiting = false;
         ++this.step;
         return;
      case 19:
         this.slideOut();
         return;
      case 20:
         this.advanceQueue();
      }

   }

   /**
    * Eight messages, each shown with portrait 1.
    */
   void runScript4() {
      switch(this.step) {
      case 0:
         this.start();
         ++this.step;
         return;
      case 1:
         this.slideUp();
         return;
      case 2:
         this.showText(this.game.getText(40), -1);
         return;
      case 3:
      case 5:
      case 7:
      case 9:
      case 11:
      case 13:
      case 15:
      case 17:
         this.waitInput();
         return;
      case 4:
         this.showText(this.game.getText(41), 1);
         return;
      case 6:
         this.showText(this.game.getText(42), 1);
         return;
      case 8:
         this.showText(this.game.getText(43), 1);
         return;
      case 10:
         this.showText(this.game.getText(44), 1);
         return;
      case 12:
         this.showText(this.game.getText(45), 1);
         return;
      case 14:
         this.showText(this.game.getText(46), 1);
         return;
      case 16:
         this.showText(this.game.getText(47), 1);
         return;
      case 18:
         this.waiting = false;
         ++this.step;
         return;
      case 19:
         this.slideOut();
         return;
      case 20:
         this.advanceQueue();
      }

   }

   /**
    * Single-message layout ending at step 6; runScript7, runScript8 and runScript9 have the same
    * shape with other text and portraits.
    */
   void runScript5() {
      switch(this.step) {
      case 0:
         this.start();
         ++this.step;
         return;
      case 1:
         this.slideUp();
         return;
      case 2:
         this.showText(this.game.getText(48), -1);
         return;
      case 3:
         this.waitInput();
         return;
      case 4:
         this.waiting = false;
         ++this.step;
         return;
      case 5:
         this.slideOut();
         return;
      case 6:
         this.advanceQueue();
      }

   }

   /**
    * Two messages, so the closing steps are 6, 7 and 8.
    */
   void runScript6() {
      switch(this.step) {
      case 0:
         this.start();
         ++this.step;
         return;
      case 1:
         this.slideUp();
         return;
      case 2:
         this.showText(this.game.getText(49), -1);
         return;
      case 3:
      case 5:
         this.waitInput();
         return;
      case 4:
         this.showText(this.game.getText(50), 2);
         return;
      case 6:
         this.waiting = false;
         ++this.step;
         return;
      case 7:
         this.slideOut();
         return;
      case 8:
         this.advanceQueue();
      }

   }

   void runScript7() {
      switch(this.step) {
      case 0:
         this.start();
         ++this.step;
         return;
      case 1:
         this.slideUp();
         return;
      case 2:
         this.showText(this.game.getText(51), 1);
         return;
      case 3:
         this.waitInput();
         return;
      case 4:
         this.waiting = false;
         ++this.step;
         return;
      case 5:
         this.slideOut();
         return;
      case 6:
         this.advanceQueue();
      }

   }

   void runScript8() {
      switch(this.step) {
      case 0:
         this.start();
         ++this.step;
         return;
      case 1:
         this.slideUp();
         return;
      case 2:
         this.showText(this.game.getText(52), -1);
         return;
      case 3:
         this.waitInput();
         return;
      case 4:
         this.waiting = false;
         ++this.step;
         return;
      case 5:
         this.slideOut();
         return;
      case 6:
         this.advanceQueue();
      }

   }

   void runScript9() {
      switch(this.step) {
      case 0:
         this.start();
         ++this.step;
         return;
      case 1:
         this.slideUp();
         return;
      case 2:
         this.showText(this.game.getText(53), -1);
         return;
      case 3:
         this.waitInput();
         return;
      case 4:
         this.waiting = false;
         ++this.step;
         return;
      case 5:
         this.slideOut();
         return;
      case 6:
         this.advanceQueue();
      }

   }

   /**
    * Called once per update. The menu icon always advances, the animation counter runs until step
    * reaches 200, and the script runs only while the leader's health is above zero.
    */
   public void update() {
      this.game.menuIcon.advance();
      if(this.step != 200) {
         ++this.frame;
         // animFrame flips between 0 and 1 every 8 updates: frames 8, 16 and 24 give 1, 0 and 1.
         if(this.frame % 8 == 0) {
            ++this.animFrame;
            this.animFrame %= 2;
         }
      }

      if(this.game.leaderUnit.health <= 0) {
         // With the leader down, phase becomes 11, and neither the script nor the finish check
         // runs in that update.
         this.game.phase = 11;
      } else {
         // A scriptId outside 0 to 9 runs nothing, so step never moves.
         switch(this.scriptId) {
         case 0:
            this.runIntro();
            break;
         case 1:
            this.runScript1();
            break;
         case 2:
            this.runScript2();
            break;
         case 3:
            this.runScript3();
            break;
         case 4:
            this.runScript4();
            break;
         case 5:
            this.runScript5();
            break;
         case 6:
            this.runScript6();
            break;
         case 7:
            this.runScript7();
            break;
         case 8:
            this.runScript8();
            break;
         case 9:
            this.runScript9();
         }

         // step 200 marks a finished script
         if(this.step == 200 && this.game.getUnitsByType((byte)-1, (byte)1).length <= 0) {
            // Reached only when step is 200 and getUnitsByType(-1, 1) returns an empty array;
            // until then this check repeats every update.
            this.game.autoEndTurn = false;
            this.game.finishStage();
            // Step -1 matches no script case and is not 200, so finishStage is called just once.
            this.step = -1;
            return;
         }
      }

   }

   /**
    * Runs every update on a script's last step. tick is compared before it is raised, so calls
    * seeing 0 to 10 only count, and the 12th call sees 11 > 10 and puts one unit back, giving one
    * unit every 12 updates. Each returned unit gets the cursor, and the map scrolls to its pixel
    * position.
    */
   public void advanceQueue() {
      if(this.queueIndex < this.queue.size()) {
         if(this.tick++ > 10) {
            Unit unit = (Unit)this.queue.elementAt(this.queueIndex);
            this.game.units.addElement(unit);
            this.game.setCursor(unit.column, unit.row);
            this.game.map.scrollToPoint(new int[]{unit.pixelX, unit.pixelY});
            this.tick = 0;
            ++this.queueIndex;
         }
      } else {
         // Once every unit is back, the counters reset, the view returns to the leader and step
         // becomes 200 so update can check for the end of the stage.
         this.queueIndex = 0;
         this.tick = 0;
         this.game.setCursor(this.game.leaderUnit.column, this.game.leaderUnit.row);
         this.game.map.scrollToPoint(new int[]{this.game.leaderUnit.pixelX, this.game.leaderUnit.pixelY});
         --this.game.subState;
         if(this.scriptId == 0) {
            // Only the intro sets pendingMessage to 0 when it finishes.
            this.game.pendingMessage = 0;
         }

         this.game.autoEndTurn = true;
         this.game.subState = 0;
         this.step = 200;
      }

   }

   /**
    * Loads new text, resets scrolling to the first line and moves on to the next step, which in
    * every script is waitInput. The portrait index is kept for paint.
    */
   public void showText(String text, int portrait) {
      this.textBox.wrap(text, this.font);
      this.portrait = (byte)portrait;
      this.firstLine = 0;
      // This makes paint draw the new text and portrait.
      this.waiting = true;
      ++this.step;
   }

   /**
    * When the text wraps to one or two lines, lines.size() - 2 is 0 or less, so the first press
    * moves the script on.
    */
   public void waitInput() {
      // pressedActions holds only the presses since the last update, so a key kept down advances
      // once.
      if(this.game.canvas.isActionPressed(16) || this.game.canvas.isActionPressed(2) || this.game.canvas.isActionPressed(2048)) {
         // Two lines show at once, from firstLine. With 5 wrapped lines it scrolls from 0 to 3,
         // and only after that does input move the script on.
         if(this.firstLine < this.textBox.lines.size() - 2) {
            ++this.firstLine;
         } else {
            ++this.step;
         }
      }

   }

   /**
    * The text follows posY as the panel slides, but the portrait and the menu icon are placed
    * against the bottom of the screen, not against the panel.
    */
   public void paint(Graphics g) {
      g.setFont(this.font);
      if(this.visible) {
         BattleView.drawPanel(this.posX, this.posY, this.width, this.height, g, BattleScreen.frameSheet, 12632256);
      }

      if(this.waiting) {
         int x;
         // A negative portrait index means no portrait. The image holds four frames side by side,
         // and shifting it left by portrait frame widths under a one-frame clip shows that frame,
         // so valid values are 0 to 3.
         if(this.portrait >= 0) {
            x = 0;
            // The portrait is drawn 5 pixels above the position where it would touch the bottom of
            // the screen.
            int top = GameCanvas.screenHeight - this.portraits.getHeight();
            int frameHeight = this.portraits.getHeight();
            int frameWidth = this.portraits.getWidth() / 4;
            g.setClip(x, top - 5, frameWidth, frameHeight);
            g.drawImage(this.portraits, x - this.portrait * frameWidth, top - 5, Graphics.TOP | Graphics.LEFT);
         }

         // Resetting the clip to the whole screen keeps the one-frame portrait clip from hiding
         // the text and the icon.
         g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         // The text starts 35 pixels right of the panel's left edge and 8 pixels below its top.
         this.textBox.paintLines(this.firstLine, g, this.posX + 35, this.posY + 8, 2);
         x = GameCanvas.screenWidth - 15 - 2;
         int y = GameCanvas.screenHeight - 8;
         this.game.menuIcon.paint(g, x, y);
      }

   }

   /**
    * With a screen height of 320 the target is 263: posY goes 312, 304 and so on down to 256 after
    * eight updates, which passes the target and is clamped to 263 before the step advances.
    */
   public void slideUp() {
      this.posY = (short)(this.posY - 8);
      if(this.posY <= GameCanvas.screenHeight - this.height) {
         this.posY = (short)(GameCanvas.screenHeight - this.height);
         this.waiting = true;
         ++this.step;
      }

   }

   /**
    * From 263 on a 320-pixel screen, eight updates reach 327, the first value above 320, which is
    * clamped back to 320 before the panel is hidden and the step advances.
    */
   public void slideOut() {
      this.posY = (short)(this.posY + 8);
      if(this.posY > GameCanvas.screenHeight) {
         this.posY = (short)GameCanvas.screenHeight;
         this.visible = false;
         ++this.step;
      }

   }
}

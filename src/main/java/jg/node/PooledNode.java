/*
 * Keeps a fixed, reusable set of tree nodes and builds trees from them out of serialized byte
 * data. A node is taken from the static pool by acquire and is given back by reset, which clears a
 * whole subtree, so initPool must run before acquire, addNode or parse. parse reads records in
 * pre-order through BaseCanvas's shared buffer and position, links children with appendChild, then
 * splices referenced trees into type 19 nodes and the reference's children into type 20
 * placeholders. Trees are walked only through their links: post-order with
 * firstBottomUp/nextBottomUp, pre-order with nextTopDown, and along a selected path where each
 * node's value counts sibling steps from its firstChild.
 */
package jg.node;

import app.deck.BaseCanvas;
import app.deck.DeckMIDlet;
import app.deck.MainCanvas;

/**
 * Fixed-size pool of tree nodes. A node is free when type is -1; acquire marks it -2 until parse
 * or a caller sets the real type.
 */
public class PooledNode {
   /**
    * Shared by every static method. It is null before initPool and after clearPool, and acquire,
    * addNode and parse index it without checking.
    */
   private static PooledNode[] pool;
   /**
    * -1 marks a free node and -2 an acquired node with no type yet. Values read by parse choose
    * the branch that reads the node's fields.
    */
   public int type;
   public int flags;
   public PooledNode nextSibling;
   public PooledNode parent;
   /**
    * Index of the selected child, counted as nextSibling steps from firstChild. getLastNode,
    * getNextSkipping, getValues and setValues walk by it.
    */
   public int value;
   public PooledNode firstChild;
   public PooledNode lastChild;
   // Fixed-point (10 fractional bits) values, accessed through the setters/getters below
   public int height;
   public int width;
   public int y;
   public int x;
   public int prefHeight;
   public int prefWidth;
   public int minHeight;
   public int minWidth;
   /**
    * pivotX, pivotY and spacing have no fixed-point setters here. parse stores raw stream ints in
    * them, and spacing is stored doubled.
    */
   public int pivotX;
   public int pivotY;
   public int spacing;
   public int scrollCurrent;
   public int scrollTarget;
   public int extentCurrent;
   public int extentTarget;
   public int cursorCurrent;
   public int cursorTarget;
   public int backAction;
   public int forwardAction;
   public int paintedExtent;
   /**
    * Six slots whose meaning depends on type. An index outside 0..5 throws
    * ArrayIndexOutOfBoundsException.
    */
   int[] params = new int[6];

   /**
    * Picks 200 nodes when small, else 800 with trial, 300 with lc, and 500 otherwise. A call with
    * the size already in use keeps the existing nodes and their state.
    */
   public static void initPool(boolean isSmall) {
      int poolSize;
      if (isSmall) {
         poolSize = 200;
      } else if (DeckMIDlet.trialEnabled) {
         poolSize = 800;
      } else if (DeckMIDlet.lcEnabled) {
         poolSize = 300;
      } else {
         poolSize = 500;
      }

      if (pool == null || pool.length != poolSize) {
         int i;
         pool = new PooledNode[poolSize];

         for(i = 0; i < poolSize; i++) {
            pool[i] = new PooledNode();
         }

      }
   }

   /**
    * Resets every node, then drops the array, so initPool must run again before the next acquire.
    */
   public static void clearPool() {
      if (pool != null) {
         for(int i = 0; i < pool.length; i++) {
            pool[i].reset();
         }

         pool = null;
      }
   }

   /**
    * Linear scan that returns the first free node. Marking it -2 keeps the next call from
    * returning the same node before its real type is set. When no node is free, it prints a
    * message and returns null.
    */
   public static PooledNode acquire() {
      for (int i = 0; i < pool.length; i++) {
         if (pool[i].type == -1) {
            pool[i].type = -2;
            return pool[i];
         }
      }
      System.out.println("Pool is empty");
      return null;
   }

   /**
    * Only initPool creates nodes. reset sets type to -1, so each new node starts free.
    */
   private PooledNode() {
      this.reset();
   }

   public void setParam(int index, int value) {
      this.params[index] = value;
   }

   public int getParam(int index) {
      return this.params[index];
   }

   /**
    * Post-order search, so the deepest, leftmost match is found first, and this node is checked
    * after its descendants. The walk is not bounded at this node: it goes on through later
    * siblings and ancestors. It covers only this subtree when this node has no sibling or parent,
    * as in parse.
    */
   public PooledNode findByType(int type) {
      for(PooledNode node = this.firstBottomUp(); node != null; node = node.nextBottomUp()) {
         if (node.type == type) {
            return node;
         }
      }

      return null;
   }

   /**
    * Follows firstChild down to the deepest first descendant, where
    * post-order traversal begins.
    */
   public PooledNode firstBottomUp() {
      PooledNode current;
      for(current = this; current.firstChild != null; current = current.firstChild) {
      }

      return current;
   }

   /**
    * Post-order successor. With a next sibling, it goes down that sibling's first-child chain;
    * without one, it returns the parent. Example: for A with children B (child C) and D, the order
    * is C, B, D, A.
    */
   public PooledNode nextBottomUp() {
      PooledNode first;
      if (this.nextSibling != null) {
         for(first = this.nextSibling; first.firstChild != null; first = first.firstChild) {
         }

         return first;
      } else {
         return this.parent;
      }
   }

   /**
    * Follows the selection path down to a leaf. Example: a root with value 2 moves to its third
    * child, then repeats with that child's value.
    */
   public PooledNode getLastNode() {
      PooledNode node = this;

      while(node.firstChild != null) {
         int distance = node.value;
         node = node.firstChild;

         for(int i = 0; i < distance; ++i) {
            node = node.nextSibling;
         }
      }

      return node;
   }

   public PooledNode getParent() {
      return this.parent;
   }

   /**
    * Pre-order starts at the node itself.
    */
   public PooledNode firstTopDown() {
      return this;
   }

   /**
    * Pre-order successor: the first child, else the next sibling, else the next sibling of the
    * nearest ancestor that has one. It returns null once the climb reaches a top node with no
    * sibling.
    */
   public PooledNode nextTopDown() {
      PooledNode result;
      if (this.firstChild != null) {
         result = this.firstChild;
      } else if (this.nextSibling != null) {
         result = this.nextSibling;
      } else {
         result = this.parent;
         if (result != null) {
            if (result.nextSibling == null) {
               while(result.nextSibling == null && result.parent != null) {
                  result = result.parent;
               }

               // Reaching the top with no sibling left ends the walk, because that node's parent
               // is null.
               if (result.nextSibling == null) {
                  result = result.parent;
               } else {
                  result = result.nextSibling;
               }
            } else {
               result = result.nextSibling;
            }
         }
      }

      return result;
   }

   /**
    * Two passes from the selected leaf up to the topmost ancestor: the first counts nodes, the
    * second fills the array from the end. The topmost value lands at index 0 and the leaf's at the
    * end. The climb goes above this node when it has a parent.
    */
   public int[] getValues() {
      PooledNode node;
      int count = 0;
      for(node = this.getLastNode(); node != null; node = node.getParent()) {
         ++count;
      }

      int[] values = new int[count];
      // Moves count to the last index, so the upward walk fills the leaf's value last and the
      // root's first.
      count--;

      for(node = this.getLastNode(); node != null; node = node.getParent()) {
         values[count] = node.value;
         count--;
      }

      return values;
   }

   /**
    * values[0] goes to this node, and each later entry goes to the child chosen by the value just
    * written. An array from getValues on the same root therefore restores that path. The array
    * needs at least as many entries as nodes on the path.
    */
   public void setValues(int[] values) {
      int index = 0;

      for(PooledNode node = this; node != null; node = node.getNextSkipping()) {
         // Assigning before the loop step matters, because getNextSkipping reads the new value to
         // choose the next node.
         node.value = values[index];
         index++;
      }

   }

   /**
    * True for types 1, 8, 10, 13, 15, 16 and 17, and for type 14 only with flag 4096. Every other
    * type, including -1 and -2, is false.
    */
   public boolean isVisible() {
      switch(this.type) {
         case 1:
         case 8:
         case 10:
         case 13:
         case 15:
         case 16:
         case 17:
            return true;
         case 14:
            if ((this.flags & 4096) != 0) {
               return true;
            }

            return false;
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 9:
         case 11:
         case 12:
         default:
            return false;
      }
   }

   /**
    * Returns the selected child one level down. A leaf with value 0 gives null, which ends
    * setValues.
    */
   public PooledNode getNextSkipping() {
      PooledNode current = this.firstChild;

      for(int i = 0; i < this.value; ++i) {
         current = current.nextSibling;
      }

      return current;
   }

   // Builds a node tree from the serialized data; type 19 nodes are references that get replaced by the referenced tree
   public static PooledNode parse(byte[] data, int offset, int[] indexTable, String[] imageNames, PooledNode root) {
      PooledNode node = acquire();
      PooledNode head = node;
      // The read position is global state. Nested parse calls for references move it, but they
      // start only after this loop has read its whole tree.
      BaseCanvas.readBuffer = data;
      BaseCanvas.readPos = offset;

      PooledNode subtree;
      PooledNode subtreeRoot;
      short childCount;
      // head has no parent or sibling yet, so nextTopDown ends after the last node of this tree.
      // Children appended below are visited next, because firstChild is tried first.
      for(; node != null; node = node.nextTopDown()) {
         node.type = BaseCanvas.readByte();

         int paramValue;
         byte flags;
         switch(node.type) {
            case 0:
               node.setParam(0, BaseCanvas.readInt());
               node.setParam(1, BaseCanvas.readInt());
               break;
            case 1:
               node.setState(0, 0, 0, 0);
               break;
            case 2:
               node.setFlagsOnly();
               break;
            case 3:
               node.setBoundFlags();
               break;
            case 4:
               paramValue = BaseCanvas.readShort();
               node.setOpArg(paramValue);
               break;
            case 5:
               paramValue = BaseCanvas.readInt();
               int paramB = BaseCanvas.readInt();
               flags = BaseCanvas.readByte();
               int paramD = BaseCanvas.readInt();
               // flags is reused here as the third field, and setQuad stores it doubled.
               node.setQuad(paramValue, paramB, flags, paramD);
               break;
            case 7:
               paramValue = BaseCanvas.readInt();
               int secondArg = BaseCanvas.readInt();
               node.setArgsWithReset(paramValue, secondArg);
               break;
            case 8:
               node.setClipFlags();
               break;
            case 10:
               paramValue = BaseCanvas.readInt();
               node.setArgAfterFlags(paramValue);
               break;
            case 13:
               paramValue = BaseCanvas.readShort();
               node.setInitialArg(paramValue);
               break;
            case 14:
               paramValue = BaseCanvas.readShort();
               node.setFirstArg(paramValue);
               break;
            case 15:
               paramValue = BaseCanvas.readShort();
               int paramC = BaseCanvas.readShort();
               node.setArgsWithFlag(paramValue, paramC);
               break;
            case 16:
               node.setDefaultFlags();
               break;
            case 17:
               paramValue = BaseCanvas.readShort();
               int paramB2 = BaseCanvas.readShort();
               int paramC2 = BaseCanvas.readInt();
               int paramD2 = BaseCanvas.readInt();
               node.setFrame(paramValue, paramB2, paramC2, paramD2);
               break;
            case 19:
               paramValue = BaseCanvas.readShort();
               node.setParam(0, paramValue);
               break;
            case 6:
            case 9:
            case 11:
            case 12:
            case 18:
            case 20:
            case 21:
            default:
               break;
         }

         // Types 16, 18, 19 and 20 carry no attribute byte. Bit 1 reads the pivot pair, 2 ORs in
         // extra flags, 4 reads spacing, 8 the back action and 16 the forward action. Example: a
         // byte of 5 reads the pivot pair, then spacing.
         if (node.type != 18 && node.type != 20 && node.type != 19 && node.type != 16) {
            flags = BaseCanvas.readByte();
            if ((flags & 1) != 0) {
               node.pivotX = BaseCanvas.readInt();
               node.pivotY = BaseCanvas.readInt();
            }

            if ((flags & 2) != 0) {
               node.flags |= BaseCanvas.readInt();
            }

            if ((flags & 4) != 0) {
               paramValue = BaseCanvas.readInt();
               paramValue <<= 1;
               node.spacing = paramValue;
            }

            if ((flags & 8) != 0) {
               node.backAction = BaseCanvas.readInt();
            }

            if ((flags & 16) != 0) {
               node.forwardAction = BaseCanvas.readInt();
            }
         }

         // Records of types 4, 5, 13, 14 and 15 carry no child count. Any other type reads one,
         // and a count of 0 makes a leaf.
         if (node.type != 4 && node.type != 5 && node.type != 15 && node.type != 13 && node.type != 14) {
            childCount = BaseCanvas.readShort();

            for(int i = 0; i < childCount; ++i) {
               node.appendChild(acquire());
            }
         }
      }

      subtree = head;

      // Each pass replaces the first remaining type 19 in post-order and then searches again,
      // because the splice changes the tree. A reference at the top has no parent, so its
      // replacement becomes the new top.
      for(PooledNode refNode = subtree.findByType(19); refNode != null; refNode = subtree.findByType(19)) {
         subtreeRoot = parseSubtree(refNode, data, indexTable, imageNames);
         PooledNode replaced = refNode.replaceWith(subtreeRoot);
         // replaced is the spliced-in subtree, which took over the reference node's parent link.
         if (replaced.parent == null) {
            subtree = replaced;
         }
      }

      // Only the first type 21 found in post-order gets the trailer.
      PooledNode cursorNode = subtree.findByType(21);
      if (cursorNode != null) {
         cursorNode.addTrailer();
      }

      // Attached only now, so the walks above stay inside the new tree.
      if (root != null) {
         root.appendChild(subtree);
      }

      return subtree;
   }

   /**
    * The reference param indexes indexTable to get the byte offset of the target tree. The
    * parsed wrapper node is discarded and its first child becomes the result.
    */
   private static PooledNode parseSubtree(PooledNode refNode, byte[] data, int[] indexTable, String[] imageNames) {
      int templateIndex = refNode.getParam(0);
      // Parsed with a null root, so the wrapper stays detached. Its own references are already
      // resolved inside the nested call.
      PooledNode parsed = parse(data, indexTable[templateIndex], indexTable, imageNames, null);
      PooledNode result = parsed.firstChild;
      // Clearing the parent makes result a top node, so the placeholder search below starts
      // without a parent above it.
      result.parent = null;

      // Each child of the reference node takes the place of a type 20 placeholder
      PooledNode sibling;
      // The sibling link is saved first because replaceWith sets child.nextSibling to the
      // placeholder's sibling. Each child fills the first remaining type 20 in post-order.
      for(PooledNode child = refNode.firstChild; child != null; child = sibling) {
         sibling = child.nextSibling;
         PooledNode placeholder = result.findByType(20);
         placeholder.replaceWith(child);
      }

      // Without this, resetting the reference node in the caller's replaceWith would free the
      // moved children. Clearing the wrapper's child link makes parsed.reset free only the
      // wrapper.
      refNode.firstChild = null;
      parsed.firstChild = null;
      parsed.reset();
      return result;
   }

   /**
    * Frees this node and all its descendants in post-order. The sentinel is where the walk would
    * leave this subtree: the next sibling, or the parent when there is none. Each successor is
    * taken before the links are cleared.
    */
   public void reset() {
      PooledNode node = this.firstBottomUp();
      PooledNode sentinel = this.nextSibling != null ? this.nextSibling : this.parent;

      while(node != null) {
         PooledNode nextNode = node.nextExcluding(sentinel);
         node.type = -1;
         node.flags = 0;
         node.nextSibling = null;
         node.parent = null;
         node.firstChild = null;
         node.lastChild = null;
         node.value = 0;
         node.setHeight(0);
         node.setWidth(0);
         node.setY(0);
         node.setX(0);
         node.setPrefHeight(0);
         node.setPrefWidth(0);
         node.setMinHeight(0);
         node.setMinWidth(0);
         node.pivotX = 0;
         node.pivotY = 0;
         node.spacing = 0;
         node.setScroll(0);
         node.setScrollTarget(0);
         node.setExtent(0);
         node.setExtentTarget(0);
         node.setCursor(0);
         node.setCursorTarget(0);
         node.backAction = 0;
         node.forwardAction = 0;
         node.paintedExtent = 0;

         for(int i = 0; i < node.params.length; ++i) {
            node.params[i] = 0;
         }

         node = nextNode;
      }

   }

   /**
    * Same step as nextBottomUp, but it returns null instead of the excluded node and does not go
    * down into it.
    */
   public PooledNode nextExcluding(PooledNode excluded) {
      PooledNode result;
      if (this.nextSibling == null) {
         result = this.parent;
      } else {
         result = this.nextSibling;
         if (result != excluded) {
            while(result.firstChild != null) {
               result = result.firstChild;
            }
         }
      }

      if (result == excluded) {
         result = null;
      }

      return result;
   }

   public void addFlags(int flags) {
      this.flags |= flags;
   }

   /**
    * Takes this node's place under its parent, covering the sibling chain and the firstChild and
    * lastChild links. It then frees this node and anything still below it, while the replacement
    * keeps its own children. This node must be in its parent's child list.
    */
   public PooledNode replaceWith(PooledNode replacement) {
      replacement.nextSibling = this.nextSibling;
      replacement.parent = this.parent;
      if (this.parent != null) {
         if (this.parent.firstChild != this) {
            PooledNode current = this.parent.firstChild;

            while(true) {
               if (current.nextSibling == this) {
                  current.nextSibling = replacement;
                  break;
               }

               current = current.nextSibling;
            }
         } else {
            this.parent.firstChild = replacement;
         }

         if (this.parent.lastChild == this) {
            this.parent.lastChild = replacement;
         }
      }

      // Runs after relinking, while this node's own sibling and parent links still bound reset's
      // walk to its subtree.
      this.reset();
      return replacement;
   }

   /**
    * Uses lastChild, so appending costs the same however many children exist. It overwrites the
    * child's parent and nextSibling, so the child must not still hang from another list.
    */
   public void appendChild(PooledNode child) {
      if (this.firstChild == null) {
         this.firstChild = child;
      } else {
         this.lastChild.nextSibling = child;
      }

      child.parent = this;
      child.nextSibling = null;
      this.lastChild = child;
   }

   /**
    * Frees every descendant and leaves this node in place with no children.
    */
   public void clearChildren() {
      PooledNode node;
      PooledNode following;
      // Stops at this node, so only the children are freed, not this node itself. The successor
      // is taken before reset() clears the links.
      for(node = this.firstBottomUp(); node != null && node != this; node = following) {
         following = node.nextExcluding(this);
         node.reset();
      }

      this.firstChild = null;
      this.lastChild = null;
   }

   public int countChildren() {
      int count = 0;

      for(PooledNode current = this.firstChild; current != null; current = current.nextSibling) {
         ++count;
      }

      return count;
   }

   /**
    * Unless the current page style is 2, turns this node into a type 2 container. It appends a
    * type 21 node and a type 5 node, both with flags 17 (bits 1 and 16), after any existing
    * children. Example: page text length 40 with a 4-character counter gives params 36, 40, 4 and
    * Integer.MIN_VALUE.
    */
   void addTrailer() {
      if (MainCanvas.currentPage.style != 2) {
         PooledNode cursorNode = acquire();
         cursorNode.type = 21;
         cursorNode.flags = 0;
         cursorNode.addFlags(17);
         PooledNode textNode = acquire();
         textNode.type = 5;
         textNode.flags = 0;
         textNode.addFlags(17);
         String text = DeckMIDlet.screen.getCounterText();
         text = text.toUpperCase();
         textNode.setQuad(MainCanvas.currentPage.text.length - text.length(), MainCanvas.currentPage.text.length, 2, Integer.MIN_VALUE);
         // The node is no longer type 21, so a later search for 21 finds the new child instead.
         this.type = 2;
         this.setFlagsOnly();
         this.pivotX = 0;
         this.pivotY = 0;
         this.appendChild(cursorNode);
         this.appendChild(textNode);
      }

   }

   /**
    * The second stream value goes to slot 0 and the first to slot 1. The four flags sum to 960.
    */
   void setFrame(int selectedImage, int image, int captionStart, int captionEnd) {
      this.setParam(1, selectedImage);
      this.setParam(0, image);
      this.setParam(4, captionStart);
      this.setParam(5, captionEnd);
      this.addFlags(256);
      this.addFlags(512);
      this.addFlags(128);
      this.addFlags(64);
   }

   void setDefaultFlags() {
      this.addFlags(256);
      this.addFlags(512);
      this.addFlags(128);
      this.addFlags(64);
   }

   void setFirstArg(int v) {
      this.setParam(0, v);
   }

   void setArgsWithFlag(int a, int b) {
      this.addFlags(128);
      this.setParam(0, a);
      this.setParam(1, b);
   }

   void setInitialArg(int v) {
      this.setParam(0, v);
   }

   /**
    * Takes the first free node as acquire does, appends it, and types it 6. Slot 2 keeps whatever
    * value it held.
    */
   public static PooledNode addNode(PooledNode parent, int start, int end, int style) {
      PooledNode currentNode = null;
      for(int i = 0; i < pool.length; ++i) {
         if (pool[i].type == -1) {
            currentNode = pool[i];
            break;
         }
      }

      parent.appendChild(currentNode);
      currentNode.type = 6;
      currentNode.setParam(0, start);
      currentNode.setParam(1, end);
      currentNode.setParam(3, style);
      return currentNode;
   }

   /**
    * The third argument is stored doubled, so 2 becomes 4.
    */
   void setQuad(int a, int b, int c, int d) {
      this.setParam(0, a);
      this.setParam(1, b);
      this.setParam(2, c << 1);
      this.setParam(3, d);
   }

   void setOpArg(int v) {
      this.setParam(0, v);
   }

   void setBoundFlags() {
      this.addFlags(256);
      this.addFlags(512);
   }

   /**
    * Besides the two args and bound flags, it also zeroes the current scroll.
    */
   void setArgsWithReset(int a, int b) {
      this.setScroll(0);
      this.setParam(0, a);
      this.setParam(1, b);
      this.addFlags(256);
      this.addFlags(512);
   }

   void setClipFlags() {
      this.addFlags(256);
      this.addFlags(512);
   }

   void setArgAfterFlags(int v) {
      this.addFlags(256);
      this.addFlags(512);
      this.setParam(0, v);
   }

   void setFlagsOnly() {
      this.addFlags(256);
      this.addFlags(512);
   }

   /**
    * Converts the four sizes to fixed point and zeroes the scroll.
    */
   void setState(int h, int w, int oy, int ox) {
      this.setScroll(0);
      this.setHeight(h);
      this.setWidth(w);
      this.setY(oy);
      this.setX(ox);
   }

   // Setters store values shifted into fixed point; getters round back to the nearest integer
   public void setPrefWidth(int val) {
      // The shift fits an int only while the value's magnitude stays below 2^21, that is 2097152.
      this.prefWidth = val << 10;
   }
   public int getPrefWidth() {
      // Adding 512, half of 1024, rounds to the nearest integer. For example, raw 1536 gives 2048
      // >> 10 = 2, and raw 1535 gives 1. Halves round upward, so raw -1536 gives -1.
      return (this.prefWidth + 512) >> 10;
   }

   public void setScroll(int val) {
      this.scrollCurrent = val << 10;
   }
   public int getScroll() {
      return (this.scrollCurrent + 512) >> 10;
   }

   public void setScrollTarget(int val) {
      this.scrollTarget = val << 10;
   }
   public int getScrollTarget() {
      return (this.scrollTarget + 512) >> 10;
   }

   public void setExtent(int val) {
      this.extentCurrent = val << 10;
   }
   public int getExtent() {
      return (this.extentCurrent + 512) >> 10;
   }

   public void setExtentTarget(int val) {
      this.extentTarget = val << 10;
   }
   public int getExtentTarget() {
      return (this.extentTarget + 512) >> 10;
   }

   public void setCursor(int val) {
      this.cursorCurrent = val << 10;
   }
   public int getCursor() {
      return (this.cursorCurrent + 512) >> 10;
   }

   public void setCursorTarget(int val) {
      this.cursorTarget = val << 10;
   }
   public int getCursorTarget() {
      return (this.cursorTarget + 512) >> 10;
   }

   public void setPrefHeight(int val) {
      this.prefHeight = val << 10;
   }
   public int getPrefHeight() {
      return (this.prefHeight + 512) >> 10;
   }

   public void setX(int val) {
      this.x = val << 10;
   }
   public int getX() {
      return (this.x + 512) >> 10;
   }

   public void setY(int val) {
      this.y = val << 10;
   }
   public int getY() {
      return (this.y + 512) >> 10;
   }

   public void setWidth(int val) {
      this.width = val << 10;
   }
   /**
    * Every setter and getter pair here gives back any integer in range: width 5 is stored as 5120
    * and read back as 5.
    */
   public int getWidth() {
      return (this.width + 512) >> 10;
   }

   public void setHeight(int val) {
      this.height = val << 10;
   }
   public int getHeight() {
      return (this.height + 512) >> 10;
   }

   public void setMinHeight(int val) {
      this.minHeight = val << 10;
   }
   public int getMinHeight() {
      return (this.minHeight + 512) >> 10;
   }

   public void setMinWidth(int val) {
      this.minWidth = val << 10;
   }
   public int getMinWidth() {
      // The same rounding applies here as in the other getters.
      return (this.minWidth + 512) >> 10;
   }
}

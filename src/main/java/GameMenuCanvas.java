/*
 * Drives the menu, text, gallery, zoom viewer, score table and network screens of a game canvas,
 * each keyed by the integer currentScreen. onEnter sets a screen up, onUpdate handles keys and
 * timing once per frame and asks for a change by setting nextScreen, and onPaint draws; all three
 * switch on the same screen numbers, so a new screen needs a case in each. Network screens start
 * run on a new thread, which downloads or uploads while paintProgress reads bytesDone and
 * bytesTotal. requestSeq acts as a cancel token: each worker keeps the value it started with and
 * drops its result once the value has changed. Scores and names live in the saveData byte array,
 * with eight 47-byte name slots from offset 69 and eight 4-byte scores from offset 445.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Implements Runnable so updateLoading can start the network work on a new thread, and
 * CommandListener for the name boxes; run picks its job from currentScreen at the moment it
 * starts.
 */
public final class GameMenuCanvas
extends GameData
implements CommandListener, Runnable
{
   /**
    * User id from the first line of a score reply; a positive value is sent back as UID, and a
    * changed value is saved at offset 18.
    */
   static int userId;
   /**
    * Holds either the name typed into the gallery name box or, after initScores, the saved ranking
    * name as four hex digits per character; both forms are later placed in request URLs.
    */
   static String playerName  = "";
   /**
    * Top saved score, read from offset 445 by initScores and sent by postScore.
    */
   static int score;

   /**
    * Set by paintTiles for the length of a redraw, so that paintZoom shows the unscaled image
    * instead of a half-built buffer.
    */
   static boolean painting;

   /**
    * Screen the score table goes to on FIRE; zero means the menu (screen 4), and it is cleared
    * once used.
    */
   static int returnState;

   // Each entry is { text id, target }: a target >= 0 is a screen, 100 goes back to the
   // main page, below -50 toggles the option of page ( -50 - target ), else it opens page -target.
   public static int[][][] menuTree =
   {
      
      // #0
      {
         {12, -1},
         {50, -2},
         {16, -3},
         {17, 5},
         {18, -4},
         {24, 6},
         {1, -5}
      },
      
      // #1
      {
         {13, 3},
         {14, 2}
      },
      
      // #2
      {
         {40, 30},
         {15, 10},
         {19, 1},
         {47, 15}
      },
      
      // #3
      {
         {41, 28},
         {42, 31}
      },
      
      // #4
      {
         {0, -56},
         {0, -57}
      },
      
      // #5
      {
         {1, 29},
         {6, 100}
      },
      
      // #6
      {
         {20, 0},
         {21, 0}
      },

      // #7
      {
         {22, 1},
         {23, 1}
      }
   };
   
   /**
    * Index into menuTree of the page on screen.
    */
   public static int menuPage;
   /**
    * Selected row on the current page; UP and DOWN wrap it around both ends.
    */
   public static int menuSel;
   /**
    * First visible row when a page is taller than the screen.
    */
   public static int menuScroll;
   /**
    * Zero at rest; FIRE sets it to 1 and updateMenu or updateGalleryList count it up each update,
    * acting only at 5, so the pressed cursor frame stays visible for a few updates first.
    */
   public static int pressState;

   /**
    * Gallery entries from the server, with slot 0 kept for the entry that lets the player type a
    * name.
    */
   public static String[] galleryNames;
   public static int gallerySel;
   public static int galleryScroll;

   /**
    * Lines made by wrapText for the current text, about or loading screen; paintText, paintAbout
    * and paintProgress all draw from it.
    */
   public static String[] wrappedLines;
   /**
    * Index of the first shown line, or of the first shown row in the score table.
    */
   public static int textScroll;

   /**
    * Zoom and pan position that zoom steps scale from; startZoom sets them and every pan refreshes
    * them.
    */
   public int savedZoom;
   public int savedPanX,
              savedPanY;

   /**
    * Cancel token for network work: incrementing it makes a running worker drop its result and
    * skip setting nextScreen.
    */
   public static int requestSeq;

   /**
    * Progress of the current transfer, written by the worker thread and read by paintProgress;
    * bytesTotal stays 0 until a length is known.
    */
   public static int bytesDone,
                     bytesTotal;
   
   /**
    * Highlighted row in the score table, or -1 for none.
    */
   public static int rankSel = -1;
   /**
    * True when each score row uses two lines, the name above and the score below.
    */
   public static boolean wideRows;

   /**
    * Parallel arrays for the score table, filled from saveData for screen 28 or from the server
    * reply for screen 27.
    */
   public static String[] scoreNames;
   public static String[] scoreValues;

   /**
    * Text box shown for screens 13, 14 and 15; commandAction reads its contents.
    */
   public static TextBox textBox;

   /**
    * Name used for local rankings, cached after the first read from offset 22.
    */
   public static String rankingName;
   /**
    * Port suffix such as ":81" built from the name check reply and inserted into the upload host;
    * empty when the reply carries no port.
    */
   public static String uploadPort;

   /**
    * Runs once when a screen becomes current and picks its setup by screen number; screens without
    * a case get no setup here.
    */
   public final void onEnter()
   {
      switch( currentScreen )
      {
         
         case 0: showStartScreen(); break;
         case 1: startZoom(); break;
         case 4: enterMenu(); break;

         // All of these show wrapped text; prepareText chooses the string, its placeholders and
         // the soft keys per screen.
         case 5:
         case 9:
         case 12:
         case 17:
         case 18:
         case 19:
         case 20:
         case 21:
         case 22:
         case 23:
         case 24:
         case 25:
         case 26:
         case 32:
         case 33:
         case 34:
         case 35:
         case 36:
            prepareText();
            break;

         case 6: prepareAbout(); break;

         // Transfer screens reset the byte counters and load the waiting message; screens 8 and 10
         // are later painted as plain text instead of a progress bar.
         case 7:
         case 8:
         case 10: 
         case 16: 
            prepareLoading();
            break;
            
         case 11: openGallery(); break;
         
         case 13: openRenameEntry(); break;

         case 14:
         case 15: openNameEntry(); break;
            
         case 27:
         case 28:
            prepareScoreTable();
            break;

         // Screen 31 also bumps requestSeq and hex-encodes the name before reusing the loading
         // setup.
         case 31: initScores(); break;

      }

   }

   /**
    * Runs every frame for the current screen; screen 31 shares updateLoading, so it too starts the
    * worker thread on its first frame.
    */
   public final void onUpdate()
   {
      switch( currentScreen )
      {
         
         case 0: updateStart(); break;
         case 1: updateZoom(); break;
         case 4: updateMenu(); break;

         case 5:
         case 9:
         case 12:
         case 17:
         case 18:
         case 19:
         case 20:
         case 21:
         case 22:
         case 23:
         case 24:
         case 25:
         case 26:
         case 32:
         case 33:
         case 34:
         case 35:
         case 36:
            updateText();
            break;

         case 6: updateAbout(); break;
         
         case 7:
         case 8:
         case 10: 
         case 16:
         case 31: updateLoading(); break;

         case 11: updateGalleryList(); break;
            
         case 27:
         case 28:
            updateScoreTable();
            break;
      }
      
   }

   /**
    * Screens 8, 10 and 31 only draw the wrapped waiting text through paintText; just 7 and 16 draw
    * the progress bar.
    */
   public final void onPaint( Graphics g )
   {
      switch( currentScreen )
      {
         
         case 0: paintStart( g ); break;
         case 1: paintZoom( g ); break;
         case 4: paintMenu( g ); break;

         case 5:
         case 8:
         case 9:
         case 10: 
         case 12:
         case 17:
         case 18:
         case 19:
         case 20:
         case 21:
         case 22:
         case 23:
         case 24:
         case 25:
         case 26:
         case 31: 
         case 32:
         case 33:
         case 34:
         case 35:
         case 36:
            paintText( g );
            break;

         case 6: paintAbout( g ); break;

         case 7:
         case 16: 
            paintProgress( g );
            break;
            
         case 11: paintGalleryList( g ); break;
            
         case 27:
         case 28:
            paintScoreTable( g );
            break;
         
      }

   }

   /**
    * The splash gets the skip and exit soft keys; its picture comes from paintStart.
    */
   public final void showStartScreen()
   {
      setSoftKeys( cmdSkip, cmdExit );

   }
   
   /**
    * Tiles frame 11 over the whole screen as background, draws frames 13 and 17 centred, and puts
    * frame 16 five pixels below the top edge of centred frame 13, never above y 5 when frame 13 is
    * taller than the screen.
    */
   public final void paintStart( Graphics g )
   {
      int x,
          y;
      
      for( x = 0; x < screenWidth; x += getFrameWidth( 11 ) )
         for( y = 0; y < screenHeight; y += getFrameHeight( 11 ) )
            drawFrame( g, 11, x, y, Graphics.TOP | Graphics.LEFT );

      drawFrame( g, 13, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER );

      drawFrame( g, 17, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER );
      drawFrame( g, 16, screenWidth / 2, Math.max( 0, ( screenHeight - getFrameHeight( 13 ) ) / 2 ) + 5, Graphics.TOP | Graphics.HCENTER );

   }

   /**
    * FIRE, or three seconds of frames counted against Application.fps, starts music 0 and opens
    * the menu; key -1 opens screen 29 instead. The nextScreen check stops a second request once
    * one is pending.
    */
   public final void updateStart()
   {
      
      if( nextScreen < 0 )
         if( actionKey == Canvas.FIRE ||
             frameTime >= 3 * Application.fps )
         {
            playMusicInstance( 0 );
            nextScreen = 4;
         }
         else if( actionKey == -1 )
            nextScreen = 29;
      
   }

   /**
    * Rebuilds the buffered image with restoreImage when none exists or needsRedraw asks for it;
    * the flag is cleared first so the rebuild happens once.
    */
   public final void enterMenu()
   {
      if( bufferImage == null ||
          needsRedraw )
      {
         
         needsRedraw = false;
         restoreImage();

      }
      
      pressState = 0;
      Thread.yield();
      setSoftKeys( cmdSelect, cmdBack );

   }
   
   /**
    * Draws the current menu page centred vertically, one row per entry, with the cursor and
    * highlight on the selected row.
    */
   public final void paintMenu( Graphics g )
   {
      
      // Row height is the larger of a text line plus 3 and the cursor frame height, so the cursor
      // fits inside each row.
      int p,
          x,
          y,
          rowH,
          totalH = ( rowH = Math.max( fontHeight + 3, getFrameHeight( 18 ) ) ) * menuTree[menuPage].length,
          itemCount = menuTree[menuPage].length;
      boolean hasScroll = false;
      
      for( x = 0; x < screenWidth; x += getFrameWidth( 11 ) )
         for( y = 0; y < screenHeight; y += getFrameHeight( 11 ) )
            drawFrame( g, 11, x, y, Graphics.TOP | Graphics.LEFT );

      // When the page is too tall, shows only as many rows as fit and stretches them to fill the
      // screen; e.g. screenHeight 100, rowH 15 and 8 entries give 6 rows of 16 pixels, 96 in all,
      // starting at y 2. It also slides menuScroll so the selection stays visible.
      if( totalH > screenHeight )
      {

         hasScroll = true;
         itemCount = screenHeight / rowH;
         rowH = screenHeight / itemCount;
         totalH = rowH * itemCount;
         
         if( menuSel < menuScroll )
            menuScroll = menuSel;
         
         if( menuSel >= menuScroll + itemCount )
            menuScroll = menuSel - itemCount + 1;
         
      }
      else
         menuScroll = 0;
      
      y = ( screenHeight - totalH ) / 2;
      String fullString;
      
      // The thumb spans the visible rows in proportion: from menuScroll / length to (menuScroll +
      // itemCount) / length of the bar height.
      if( hasScroll )
      {
         
         g.setColor( 0xffffff );
         g.fillRect( screenWidth - 4, 0, 4, screenHeight );

         g.setColor( 0x551D01 );
         g.fillRect( screenWidth - 4 + 1,
                     1 + menuScroll * ( screenHeight - 2 ) / menuTree[menuPage].length,
                     2,
                     (( menuScroll + itemCount ) * ( screenHeight - 2 ) / menuTree[menuPage].length) -
                     ( menuScroll * ( screenHeight - 2 ) / menuTree[menuPage].length ) );
         
      }
      
      for( p = menuScroll; p < menuScroll + itemCount; p++, y += rowH )
      {

         fullString = getString( menuTree[menuPage][p][0] );

         // Option entries show the current choice instead of their own text: the first entry of
         // page (-50 - target) holds a saveData index, and that byte picks which entry of the page
         // supplies the label. For {0, -56}, page 6 holds index 0, so saveData[0] of 0 or 1 shows
         // text 20 or 21.
         if( menuTree[menuPage][p][1] < -50 )
         {
            
            int page = -50 - menuTree[menuPage][p][1];
            fullString = getString( menuTree[page][saveData[menuTree[page][0][1]]][0] );
            
         }
         
         // Centred in the width left beside the scroll bar when there is one.
         x = ( ( hasScroll ? screenWidth - 4 : screenWidth ) - defaultFont.stringWidth( fullString ) ) / 2;

         // The selected row gets cursor frame 18 to its left at rest, frame 7 while pressed, and a
         // highlight bar behind its text.
         if( p == menuSel )
         {
            
            if( pressState == 0 )
               drawFrame( g, 18, x - 15, y + rowH / 2, Graphics.VCENTER | Graphics.HCENTER );
            else
            {

               drawFrame( g, 7, x - 15, y + rowH / 2, Graphics.VCENTER | Graphics.HCENTER );
               
            }

            GameBoard.drawGradientBar( g,
                                        x - 2,
                                        y,
                                        defaultFont.stringWidth( fullString ) + 4,
                                        rowH,
                                        0x692A11 );
            
         }
         
         g.setColor( 0xffffff );
         g.drawString( fullString,
                       x,
                       y + ( ( rowH - fontHeight ) / 2 ),
                       Graphics.LEFT | Graphics.TOP );
         
      }
      
   }
   
   /**
    * Runs the press delay and the menu keys; the chosen entry only acts once pressState reaches 5,
    * so the pressed cursor is seen first.
    */
   public final void updateMenu()
   {
      
      if( nextScreen < 0 )
      {
         
         if( pressState > 0 )
         {
            
            pressState++;
            
            if( pressState >= 5 )
            {
               
               // A target of 100 returns to page 0 with its last entry selected; a target of zero
               // or more opens that screen.
               if( menuTree[menuPage][menuSel][1] == 100 )
               {
                  
                  menuPage = 0;
                  menuSel = menuTree[0].length - 1;
                  menuScroll = 0;
                  
               }
               else
                  if( menuTree[menuPage][menuSel][1] >= 0 )
                     nextScreen = menuTree[menuPage][menuSel][1];
                  else
                     if( menuTree[menuPage][menuSel][1] < -50 )
                     {
                        
                        // Option entries cycle their saveData byte through the page's entries and
                        // persist it at once; page 6 has 2 entries, so 0 becomes 1 and 1 becomes
                        // 0.
                        int page = -50 - menuTree[menuPage][menuSel][1];
                        saveData[menuTree[page][0][1]] = (byte)(( saveData[menuTree[page][0][1]] + 1 ) % menuTree[page].length);

                        saveData();
                        
                     }
                     else
                     {
                        
                        // Other negative targets open page -target with its first row selected.
                        menuPage = -menuTree[menuPage][menuSel][1];
                        menuSel = 0;
                        menuScroll = 0;
                        
                     }

               // Re-arms the press unless a screen change is pending, so the pressed cursor stays
               // until the screen leaves.
               if( nextScreen < 0 )
                  pressState = 0;
               
            }
            
         }
         else
            switch( actionKey )
            {
               
               // On page 0 the back key opens the page named by page 0's last entry, page 5 with
               // the current tree.
               case -1:
                  
                  if( menuPage == 0 )
                  {
                     
                     menuPage = -menuTree[0][menuTree[0].length - 1][1];
                     menuSel = 0;
                     menuScroll = 0;
                     
                  }
                  else
                  {
                     
                     // Elsewhere it walks the tree page by page for the entry whose target opens
                     // this page and returns there with that entry selected; e.g. from page 3 it
                     // lands on page 0, row 2. If no entry opens the page, nothing changes.
                     int i,
                         k;
                     
                     // find the entry that opens the current page
                     for( i = 0, k = 0;
                          i < menuTree.length && k < menuTree[i].length && menuTree[i][k][1] != -menuPage;
                          )
                     {
                        k++;
                        
                        if( k >= menuTree[i].length )
                        {
                           i++;
                           k = 0;
                        }
                     }
                     
                     if( i < menuTree.length &&
                         k < menuTree[i].length )
                     {
                        menuPage = i;
                        menuSel = k;
                        menuScroll = 0;
                        
                     }
                     
                  }
                  
                  break;
               
               case Canvas.UP:
                  
                  // Adding the length before the modulo keeps the result non-negative, so UP on
                  // row 0 wraps to the last row.
                  menuSel = ( menuSel + menuTree[menuPage].length - 1 ) % menuTree[menuPage].length;
                  
               break;
               
               case Canvas.DOWN:
                  
                  menuSel = ( menuSel + menuTree[menuPage].length + 1 ) % menuTree[menuPage].length;
               break;
               
               case Canvas.FIRE:
                  
                  // Plays sound 2 and starts the press delay; the action itself runs later in the
                  // pressState branch.
                  playMusicInstance( 2 );
                  pressState = 1;
               
               break;
               
            }
         
         // Keeps the selection inside the scrolled window, here measured with the plain text row
         // height.
         if( menuSel < menuScroll )
               menuScroll = menuSel;

         if( menuScroll + ( screenHeight / ( fontHeight + 3 ) ) <= menuSel )
            menuScroll = menuSel - 1 - ( screenHeight / ( fontHeight + 3 ) );
         
      }

   }
   
   /**
    * Resets the gallery list: slot 0 gets text 46 as the entry for typing a name, and selection,
    * scroll and press state start at 0.
    */
   public final void openGallery()
   {
      
      galleryNames[0] = getString( 46 );
      gallerySel = 0;
      galleryScroll = 0;
      
      pressState = 0;
      setSoftKeys( cmdSelect, cmdBack );
     
   }
   
   /**
    * Same layout as paintMenu, but over galleryNames, with each row's text taken straight from the
    * array.
    */
   public final void paintGalleryList( Graphics g )
   {
      
      int p,
          x,
          y,
          rowH,
          totalH = ( rowH = Math.max( fontHeight + 3, getFrameHeight( 18 ) ) ) * galleryNames.length,
          itemCount = galleryNames.length;
      boolean hasScroll = false;
      
      for( x = 0; x < screenWidth; x += getFrameWidth( 11 ) )
         for( y = 0; y < screenHeight; y += getFrameHeight( 11 ) )
            drawFrame( g, 11, x, y, Graphics.TOP | Graphics.LEFT );

      if( totalH > screenHeight )
      {

         hasScroll = true;
         itemCount = screenHeight / rowH;
         rowH = screenHeight / itemCount;
         totalH = rowH * itemCount;
         
         if( gallerySel < galleryScroll )
            galleryScroll = gallerySel;
         
         if( gallerySel >= galleryScroll + itemCount )
            galleryScroll = gallerySel - itemCount + 1;
         
      }
      else
         galleryScroll = 0;
      
      y = ( screenHeight - totalH ) / 2;
      
      if( hasScroll )
      {
         
         g.setColor( 0xffffff );
         g.fillRect( screenWidth - 4, 0, 4, screenHeight );

         g.setColor( 0x551D01 );
         g.fillRect( screenWidth - 4 + 1,
                     1 + galleryScroll * ( screenHeight - 2 ) / galleryNames.length,
                     2,
                     (( galleryScroll + itemCount ) * ( screenHeight - 2 ) / galleryNames.length) -
                     ( galleryScroll * ( screenHeight - 2 ) / galleryNames.length ) );
         
      }
      
      for( p = galleryScroll; p < galleryScroll + itemCount; p++, y += rowH )
      {

         final String fullString = galleryNames[p];
         
         x = ( ( hasScroll ? screenWidth - 4 : screenWidth ) - defaultFont.stringWidth( fullString ) ) / 2;

         if( p == gallerySel )
         {
            
            if( pressState == 0 )
               drawFrame( g, 18, x - 15, y + rowH / 2, Graphics.VCENTER | Graphics.HCENTER );
            else
            {

               drawFrame( g, 7, x - 15, y + rowH / 2, Graphics.VCENTER | Graphics.HCENTER );
               
            }

            GameBoard.drawGradientBar( g,
                                        x - 2,
                                        y,
                                        defaultFont.stringWidth( fullString ) + 4,
                                        rowH,
                                        0x692A11 );
            
         }
         
         g.setColor( 0xffffff );
         g.drawString( fullString,
                       x,
                       y + ( ( rowH - fontHeight ) / 2 ),
                       Graphics.LEFT | Graphics.TOP );
         
      }
      
   }
   
   /**
    * Gallery keys with the same press delay as the menu; after it, slot 0 goes to screen 12 and
    * any other entry to screen 16, which downloads that entry. Key -1 returns to the menu.
    */
   public final void updateGalleryList()
   {
      if( nextScreen < 0 )
      {
         
         if( pressState > 0 )
         {
            
            pressState++;
            
            if( pressState >= 5 )
            {
               
               if( gallerySel > 0 )
                  nextScreen = 16;
               else
                  nextScreen = 12;

            }
            
         }
         else
            switch( actionKey )
            {
               
               case -1:
                  nextScreen = 4;
                  break;

               case Canvas.UP:
                  gallerySel = ( gallerySel + galleryNames.length - 1 ) % galleryNames.length;
               break;
               
               case Canvas.DOWN:
                  gallerySel = ( gallerySel + galleryNames.length + 1 ) % galleryNames.length;
               break;
               
               case Canvas.FIRE:
                  playMusicInstance( 2 );
                  pressState = 1;
               
               break;
               
            }
         
         if( gallerySel < galleryScroll )
               galleryScroll = gallerySel;

         if( galleryScroll + ( screenHeight / ( fontHeight + 3 ) ) <= gallerySel )
            galleryScroll = gallerySel - 1 - ( screenHeight / ( fontHeight + 3 ) );
         
      }

   }
   
   /**
    * Replaces every needle with the decimal form of value.
    */
   public static final String replaceWithNumber( String haystack,
                                                 String needle,
                                                 int value )
   {
      return replaceAll( haystack, needle, Integer.toString( value ) );
   }

   /**
    * Splices the first match out with the text before and after it, repeating until no match is
    * left; e.g. "a<n>b<n>" with "<n>" and "1" becomes "a1b<n>" and then "a1b1".
    */
   public static final String replaceAll( String haystack,
                                          String needle,
                                          String replacement )
   {

      String str;
      
      while( haystack.indexOf( needle ) >= 0 )
      {
         
         int i;
         
         str = ( i = haystack.indexOf( needle ) ) > 0 ? haystack.substring( 0, i ) : "";
         
         str += replacement;
         
         str += ( i + needle.length() ) < haystack.length() ? haystack.substring( i + needle.length() ) : "";
         haystack = str;
         
      }
      
      return haystack;
   
   }

   /**
    * Prepares a text screen: picks the string id for the screen, fills in its placeholders, wraps
    * it to the screen width and sets the soft keys.
    */
   public final void prepareText()
   {

      int text = 0;

      switch( currentScreen )
      {
         
         case 5: text = 26; break;
         case 6: text = 27; break;
         case 9: text = 49; break;
         case 12: text = 28; break;

         case 17:
         case 18: text = 29; break;
         
         case 19: text = 48; break;
         case 20: text = 31; break;
         case 21: text = 32; break;
         case 22: text = 33; break;
         case 23: text = 34; break;
         case 24: text = 35; break;
         case 25: text = 36; break;
         case 26: text = 37; break;
         
         case 32: text = 43; break;

         case 33: text = 11; break;

         case 34: text = 53; break;

         case 35:
         case 36: text = 54; break;
      }
      
      String fullString = getString( text );

      // The result screen shows the 1-based slot the current score would take (0 when
      // findScoreSlot returns -1) and the score itself.
      if( currentScreen == 26 )
         fullString = replaceWithNumber( replaceWithNumber( fullString,
                                                            "<ranking>",
                                                                findScoreSlot() + 1 ),
                                         "<score>",
                                            GameBoard.score );
      
      if( currentScreen == 5 ||
          currentScreen == 12 )
      {
         
         fullString = replaceAll( fullString,
                                   "<link>",
                                   serverUrl );
         
      }

      // Fills in the top saved score, read from offset 445.
      if( currentScreen == 32 )
         fullString = replaceWithNumber( fullString,
                                         "<#>",
                                            readIntAt( 445 ) );
      
      if( currentScreen == 21 )
         fullString = replaceAll( fullString, "<name>", galleryNames[gallerySel] );
      
      if( currentScreen == 19 ||
          currentScreen == 9 )
         fullString = replaceAll( fullString, "<name>", playerName );
      
      // rough estimate of how many characters fit on the screen
      int maxChars = screenWidth - 4;
      // For example, a 176-pixel screen and an 'i' 3 pixels wide give 57 characters per line, and
      // a 208-pixel screen with 16-pixel lines gives 13 lines, so 741 characters in all.
      maxChars /= defaultFont.charWidth( 'i' );
      maxChars = maxChars * ( screenHeight / ( fontHeight + 1 ) );
      
      // Text longer than that estimate, or whose first wrap does not fit vertically, is wrapped 4
      // pixels narrower to leave room for the scroll bar.
      boolean rightScroll = fullString.length() > maxChars ? true : false;

      if( !rightScroll )
         wrappedLines = wrapText( fullString, screenWidth - 4 );
      
      if( rightScroll ||
          ( ( wrappedLines.length * ( fontHeight + 1 ) ) > screenHeight ) )
            wrappedLines = wrapText( fullString, screenWidth - 4 - 4 );
      
      // Every text screen opens at its first line.
      textScroll = 0;
      
      // Screens 35 and 36 get no soft keys because updateText moves on by itself on their first
      // frame.
      switch( currentScreen )
      {
         
         case 5:
         case 6:
         case 9:
         case 17:
         case 18:
         case 19:
         case 20:
         case 21:
         case 22:
         case 23:
         case 24:
         case 25:
         case 26:
         case 33: setSoftKeys( cmdOk, null ); break;

         case 12: setSoftKeys( cmdSkip, cmdBack ); break;

         case 32:
         case 34: setSoftKeys( cmdYes, cmdNo ); break;

         case 35:
         case 36: setSoftKeys( null, null ); break;
         
      }
      
   }
   
   /**
    * Draws the wrapped text centred; when it does not fit, shows as many lines as fit, spreads
    * them over the full height and adds a scroll bar.
    */
   public final void paintText( Graphics g )
   {
      
      int p,
          x,
          y;
      
      for( x = 0; x < screenWidth; x += getFrameWidth( 11 ) )
         for( y = 0; y < screenHeight; y += getFrameHeight( 11 ) )
            drawFrame( g, 11, x, y, Graphics.TOP | Graphics.LEFT );
      
      int space = fontHeight + 1,
          itemCount = 0;

      boolean hasScroll = false;

      if( ( wrappedLines.length * space ) <= screenHeight )
      {

         // E.g. 5 lines of 16 pixels on a 208-pixel screen start at (208 - 80 + 1) / 2 = 64.
         y = ( screenHeight - ( wrappedLines.length * space ) + 1 ) / 2;
         
      }
      else
      {
         
         hasScroll = true;
         itemCount = ( screenHeight / space );
         space =  screenHeight / itemCount;
         // Centres the block of itemCount stretched lines; the drawing loop stops at the first
         // line that would cross the bottom edge.
         y = ( ( screenHeight - ( space * ( itemCount - 1 ) ) - fontHeight ) / 2 );
         
      }
      
      if( hasScroll )
      {
         
         g.setColor( 0xffffff );
         g.fillRect( screenWidth - 4, 0, 4, screenHeight );

         g.setColor( 0x551D01 );
         g.fillRect( screenWidth - 4 + 1,
                     1 + textScroll * ( screenHeight - 2 ) / wrappedLines.length,
                     2,
                     (( textScroll + itemCount ) * ( screenHeight - 2 ) / wrappedLines.length) -
                     ( textScroll * ( screenHeight - 2 ) / wrappedLines.length ) );
         
      }
      
      for( p = textScroll,
           g.setColor( 0xffffff );
           ( p < wrappedLines.length ) && ( y <= ( screenHeight - fontHeight ) );
           p++, y += space )
         g.drawString( wrappedLines[p],  ( hasScroll ? screenWidth - 4 : screenWidth ) / 2 , y, Graphics.HCENTER | Graphics.TOP );
      
   }
   
   /**
    * Key handling for text screens; screens 35 and 36 act on their first frame instead of waiting
    * for a key.
    */
   public final void updateText()
   {
      
      if( frameTime == 1 )
      {

         // Screen 35 saves the state, and screen 36 restores the buffered image and returns to the
         // menu.
         if( currentScreen == 35 )
            saveState();
         else
            if( currentScreen == 36 )
            {
               
               restoreImage();
               nextScreen = 4;
               
            }

      }
      
      if( nextScreen < 0 )
         switch( actionKey )
         {
            
            // Key -1 only acts on some screens: 32 goes back to the menu, 34 to screen 36 and 12
            // to the gallery list.
            case -1:

               switch( currentScreen )
               {
                  
                  case 32:

                     nextScreen = 4;
                     break;
                  
                  case 34:
                     nextScreen = 36;

                  break;
                  
                  case 10:
                  case 31:
                  requestSeq++;
                  
                  case 12: nextScreen = 11; break;
                  
               }
            
            break;

            case Canvas.UP:

               if( textScroll > 0 )
                  textScroll--;
            
            break;

            // Scrolling stops once the last line would reach the bottom, counted with the
            // unstretched line height.
            case Canvas.DOWN:

               {

                  int linesInScreen = screenHeight / ( fontHeight + 1 );

                  if( textScroll + linesInScreen < wrappedLines.length )
                     textScroll++;
                  
               }
            
            break;

            // FIRE moves on per screen: information screens return to the menu, 12 and 17 open
            // name box 14, 18 and 19 open name box 15, the result screen opens the rename box, 32
            // starts the score upload, 33 opens the zoom screen and 34 goes to 35.
            case Canvas.FIRE:

               switch( currentScreen )
               {
                  
                  case 5:
                  case 6:
                  case 9:
                  case 20:
                  case 21:
                  case 22:
                  case 23:
                  case 24:
                  case 25:
                  
                  nextScreen = 4;
                  break;

                  case 12:
                  case 17:
                     nextScreen = 14;
                  break;
                  
                  case 18:
                  case 19:
                  
                  nextScreen = 15;
                  break;

                  case 26:
                  nextScreen = 13;
                  break;

                  case 32:
                  nextScreen = 31;
                  break;

                  case 33:
                  nextScreen = 1;
                  break;
                  
                  case 34:
                  nextScreen = 35;
                  break;
               }
            
            break;
            
         }
   
   }
   
   /**
    * Splits str into lines no wider than width pixels in defaultFont, breaking at newline
    * characters first and then at spaces inside overlong lines. Returns null for an empty string;
    * the array grows by one slot per line.
    */
   public static final String[] wrapText( String str,
                                          int width )
   {
      
      String[] subStrings = null;
      
      int line,
          word,
          nextSep;
      
      Font f = defaultFont;

      for( line = 0; line < str.length(); line = nextSep + 1 )
      {
         
         // Without another newline the segment runs to the last character.
         if( ( nextSep = str.indexOf( '\n', line ) ) < 0 )
            nextSep = str.length() - 1;
         
         // the line is too wide: break it at the last space that still fits
         if( f.stringWidth( str.substring( line, nextSep + 1 ) ) > width )
         {
            
            // Moves word from space to space while the text up to it still fits, ending at the
            // first space past the limit or at -1 when no space is left; the break then goes at
            // the space before that point.
            for( word = line;
                 word >= 0 && f.stringWidth( str.substring( line, word + 1 ) ) <= width;
                 word = str.indexOf( ' ', word + 1 ) )
               {}
            
            if( word < 0 )
               nextSep = str.lastIndexOf( ' ' );
            else
               nextSep = str.lastIndexOf( ' ', word - 1 );
            
            // no usable space: cut the word itself
            if( nextSep <= line )
               for( nextSep = line + 1;
                    f.stringWidth( str.substring( line, nextSep + 2 ) ) < width;
                    nextSep++ )
                  {}
            
         }
         
         if( subStrings == null )
            subStrings = new String[1];
         else
         {
            
            String[] oldStrings = subStrings;
            subStrings = new String[subStrings.length + 1];
            
            System.arraycopy( oldStrings, 0, subStrings, 0, oldStrings.length );
            
         }
         
         // A newline separator is left out of the line; a space separator is kept and then trimmed
         // away.
         if( str.charAt( nextSep ) == '\n' )
            subStrings[subStrings.length - 1] = str.substring( line, nextSep );
         else
            subStrings[subStrings.length - 1] = str.substring( line, nextSep + 1 );
         
         // Carriage returns become spaces, and blanks at both ends are trimmed.
         subStrings[subStrings.length - 1] = subStrings[subStrings.length - 1].replace( '\r', ' ' ).trim();
         
      }
      
      return( subStrings );
   
   }
   
   /**
    * Fills the about text with the MIDlet-Version property ("01.01.01" when absent) and the server
    * address, and replaces the trade mark sign with " (TM)". It is wrapped 4 pixels narrower when
    * the lines plus frame 14 do not fit.
    */
   public final void prepareAbout()
   {
      
      String fullString = getString( 27 ),
             version = Application.instance.getAppProperty( "MIDlet-Version" );
      
      if( version == null )
         version = "01.01.01";

      fullString = replaceAll( fullString, "<num>", version );
      fullString = replaceAll( fullString, "<link>", serverUrl  );
      fullString = replaceAll( fullString, "\u2122", " (TM)" );
      
      wrappedLines = wrapText( fullString, screenWidth - 4 );
      
      if( ( ( wrappedLines.length * ( fontHeight + 1 ) ) + getFrameHeight( 14 ) ) > screenHeight )
            wrappedLines = wrapText( fullString, screenWidth - 4 - 4 );
      
      textScroll = 0;
      
      setSoftKeys( cmdOk, null );
      
   }
   
   /**
    * Draws frame 14 above the about text when both fit; otherwise the frame scrolls away with the
    * text like a few extra lines.
    */
   public final void paintAbout( Graphics g )
   {
      
      int p,
          x,
          y;
      
      for( x = 0; x < screenWidth; x += getFrameWidth( 11 ) )
         for( y = 0; y < screenHeight; y += getFrameHeight( 11 ) )
            drawFrame( g, 11, x, y, Graphics.TOP | Graphics.LEFT );
      
      int space = fontHeight + 1,
          itemCount,
          unitsPerScroll = 0;

      boolean hasScroll = false;

      if( ( ( wrappedLines.length * ( fontHeight + 1 ) ) + getFrameHeight( 14 ) ) <= screenHeight )
      {

         // Centres the frame and the text as one block.
         y = ( screenHeight - ( wrappedLines.length * space ) - getFrameHeight( 14 ) + 1 ) / 2;

         drawFrame( g, 14, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER );
         y += getFrameHeight( 14 ) + 1;
         
      }
      else
      {
         
         hasScroll = true;
         itemCount = ( screenHeight / space );
         space =  screenHeight / itemCount;
         y = ( ( screenHeight - ( space * ( itemCount - 1 ) ) - fontHeight ) / 2 );
         
         // the trophy scrolls with the text and takes this many lines
         unitsPerScroll = ( getFrameHeight( 14 ) + space - 1 ) / space;

         // E.g. a 40-pixel frame with 16-pixel lines takes 3 scroll steps; at textScroll 1 the
         // frame rises one line and the text starts 2 lines below the top.
         if( textScroll < unitsPerScroll )
         {

            drawFrame( g, 14, ( screenWidth - 4 ) / 2, y - ( textScroll * space ) + ( unitsPerScroll * space / 2 ), Graphics.VCENTER | Graphics.HCENTER );
            y += space * ( unitsPerScroll - textScroll );
            
         }
         
         g.setColor( 0xffffff );
         g.fillRect( screenWidth - 4, 0, 4, screenHeight );

         g.setColor( 0x551D01 );
         // The bar measures the lines plus the frame's scroll steps, matching the range
         // updateAbout allows.
         g.fillRect( screenWidth - 4 + 1,
                     1 + textScroll * ( screenHeight - 2 ) / ( wrappedLines.length + unitsPerScroll ),
                     2,
                     (( textScroll + itemCount ) * ( screenHeight - 2 ) / ( wrappedLines.length + unitsPerScroll )) -
                     ( textScroll * ( screenHeight - 2 ) / ( wrappedLines.length + unitsPerScroll ) ) );
         
      }
      
      // Once the frame has scrolled away, text starts at line textScroll - unitsPerScroll.
      for( p = Math.max( 0, textScroll - unitsPerScroll ),
           g.setColor( 0xffffff );
           ( p < wrappedLines.length ) && ( y <= ( screenHeight - fontHeight ) );
           p++,
           y += space )
         g.drawString( wrappedLines[p],  ( hasScroll ? screenWidth - 4 : screenWidth ) / 2 , y, Graphics.HCENTER | Graphics.TOP );
      
   }
   
   /**
    * About screen keys: UP and DOWN scroll, FIRE returns to the menu.
    */
   public final void updateAbout()
   {
      
      if( nextScreen < 0 )
         switch( actionKey )
         {
            
            case Canvas.UP:

               if( textScroll > 0 )
                  textScroll--;
            
            break;

            case Canvas.DOWN:

               int scroll,
                   linesInScreen = screenHeight / ( fontHeight + 1 ),
                   pixelsPerUnit;

               // No scrolling when the text and frame fit.
               if( ( ( wrappedLines.length * ( fontHeight + 1 ) ) + getFrameHeight( 14 ) ) <= screenHeight )
                  break;
               
               scroll = linesInScreen;

               // Recomputes the frame's step count with the same stretched line height paintAbout
               // uses, so scrolling ends when the last line reaches the bottom.
               pixelsPerUnit = screenHeight / linesInScreen;
               linesInScreen = ( getFrameHeight( 14 ) + pixelsPerUnit - 1 ) / pixelsPerUnit;

               if( textScroll + scroll < wrappedLines.length + linesInScreen )
                  textScroll++;
            
            break;

            case Canvas.FIRE:

               nextScreen = 4;
               
            break;
            
         }
   
   }
   
   /**
    * Records the starting zoom and pan position for updateZoom to scale from and clears
    * GameBoard.sceneBuffered.
    */
   public final void startZoom()
   {
      
      savedZoom = zoomPercent;
      
      savedPanX = viewX + offsetX;
      savedPanY = viewY + offsetY;
      
      GameBoard.sceneBuffered = false;
      setSoftKeys( cmdDone, null );
      
   }
   
   /**
    * Sets viewX and viewY to the requested point clamped to the image scaled by zoomPercent,
    * leaving the remainder in offsetX and offsetY so view plus offset equals the request. E.g. a
    * 400-pixel image at 100 percent on a 176-pixel screen with x 300 gives viewX 224 and offsetX
    * 76; a scaled image narrower than the screen gives viewX 0.
    */
   public static final void clampViewport( int x, int y )
   {
      
      if( screenWidth < ( ( loadedImage.getWidth() * zoomPercent ) / 100 ) &&
          x >= 0 )
      {
         
         if( ( x + screenWidth ) >= ( ( loadedImage.getWidth() * zoomPercent ) / 100 ) )
            viewX = ( ( loadedImage.getWidth() * zoomPercent ) / 100 ) - screenWidth;
         else
            viewX = x;
         
      }
      else
         viewX = 0;
      
      // Vertically the limit is viewHeight, not screenHeight, leaving the bottom bar out of the
      // view.
      if( viewHeight < ( ( loadedImage.getHeight() * zoomPercent ) / 100 ) &&
          y >= 0 )
      {
         
         if( ( y + viewHeight ) >= ( ( loadedImage.getHeight() * zoomPercent ) / 100 ) )
            viewY = ( ( loadedImage.getHeight() * zoomPercent ) / 100 ) - viewHeight;
         else
            viewY = y;
         
      }
      else
         viewY = 0;
      
      offsetX = x - viewX;
      offsetY = y - viewY;
      
   }
   
   /**
    * Renders the area (scrollX, scrollY, scrollW, scrollH) of the view into bufferImage, scaling
    * loadedImage by zoomPercent through clipped drawImage calls alone. Each call covers a run of
    * columns and rows where destination pixel i shows source pixel (viewX + i) * 100 /
    * zoomPercent, so within a run the source moves one pixel per destination pixel.
    */
   public static final void paintTiles( int scrollX, int scrollY, int scrollW, int scrollH )
   {

      painting = true;
      
      Graphics g = bufferGraphics;
      
      // Clears the area white so parts past the scaled image stay white.
      g.setColor( 0xffffff );
      g.fillRect( scrollX, scrollY, scrollW, scrollH );
      
      int i = scrollX;
      
      // Scaled image size; columns and rows past it are not drawn.
      final int W = ( loadedImage.getWidth() * zoomPercent ) / 100,
                H = ( loadedImage.getHeight() * zoomPercent ) / 100;
      
      while( i < scrollX + scrollW && ( viewX + i ) < W )
      {

         int shift = 0,
             incX;
         
         // At 100 percent a single clip covers the whole width.
         if( zoomPercent == 100 )
            incX = scrollW;
         else
            if( scrollW > 1 && scrollH > 1 && scrollImage != null )
            {

               // draw a full strip into the scroll buffer first
               g = scrollGraphics;
               // With shift -i, column i lands at x 0 of the strip, which spans the whole screen
               // width.
               shift = -i;
               incX = screenWidth;
               
            }
            else
               if( zoomPercent < 100 )
               {
                  
                  // Below 100 percent one source pixel is skipped per period destination pixels;
                  // zoom 80 gives period 80 / 20 = 4, and at i + viewX 6 the run is 4 - 2 = 2
                  // columns up to the next skip.
                  int period = Math.max( zoomPercent / ( 100 - zoomPercent ), 1 );
                  incX = period - ( i + viewX ) % period;
                  
               }
               else
               {
                  
                  // Above 100 percent one source pixel repeats every incX + 1 columns; zoom 125
                  // gives 100 / 25 = 4 and runs of up to 4 columns. A run of 0 is raised to 1 so
                  // the loop always advances.
                  if( ( incX = Math.max( 100 / ( zoomPercent - 100 ), 1 ) ) > 1 )
                     incX -= ( i + viewX ) % ( incX + 1 );
                  
                  if( incX == 0 )
                     incX = 1;
                  
               }

         int incY;
         
         for( int endY = scrollY;
              endY < scrollY + scrollH && ( viewY + endY ) < H;
              endY += incY )
         {

            // Rows use the same run lengths as columns.
            if( zoomPercent < 100 )
            {
               
               int period = Math.max( zoomPercent / ( 100 - zoomPercent ), 1 );
               incY = period - ( endY + viewY ) % period;
               
            }
            else
               if( zoomPercent > 100 )
               {
                  
                  if( ( incY = Math.max( 100 / ( zoomPercent - 100 ), 1 ) ) > 1 )
                     incY -= ( endY + viewY ) % ( incY + 1 );
                  
                  if( incY == 0 )
                     incY = 1;
                  
               }
               else
                  incY = scrollH;

            g.setClip( i + shift, endY, incX, incY );

            // Offsetting the image by the source position of the run's first pixel puts that pixel
            // at i, or at 0 in the strip.
            g.drawImage( loadedImage, i + shift - ( ( viewX + i ) * 100 ) / zoomPercent, endY - ( ( viewY + endY ) * 100 ) / zoomPercent, 0 );
            
         }

         if( zoomPercent == 100 )
         {

            i += incX;
            continue;
            
         }

         // Second pass: copies the vertically scaled strip from scrollImage into bufferImage in
         // column runs found the same way, until the strip or the area ends.
         if( scrollW > 1 && scrollH > 1 && scrollImage != null )
         {
            
            // stretch the strip column by column into the view buffer
            int stripW = incX;
            boolean done = false;
            int srcOrigin = i + shift - ( ( viewX + i ) * 100 ) / zoomPercent;
            
            while( !done &&
                   i < scrollX + scrollW &&
                   ( viewX + i ) < W )
            {
               
               int colW;
               
               if( zoomPercent < 100 )
               {
                  
                  int period = Math.max( zoomPercent / ( 100 - zoomPercent ), 1 );
                  colW = period - ( i + viewX ) % period;
                  
               }
               else
               {
                  
                  if( ( colW = Math.max( 100 / ( zoomPercent - 100 ), 1 ) ) > 1 )
                     colW -= ( i + viewX ) % ( colW + 1 );
                  
                  if( colW == 0 )
                     colW = 1;
                  
               }
               
               if( scrollImage != null )
               {
                  
                  bufferGraphics.setClip( i, 0, colW, viewHeight );

                  bufferGraphics.drawImage( scrollImage,
                                            i - ( ( viewX + i ) * 100 ) / zoomPercent - srcOrigin,
                                            0,
                                            0 );
                  
                  // Keeps going while the run stays inside the strip; otherwise ends the pass and
                  // moves i past the strip.
                  if( i + colW <= i - ( ( viewX + i ) * 100 ) / zoomPercent - srcOrigin + stripW )
                  {
                     
                     i += colW;
                     continue;
                     
                  }
                  
                  done = true;
                  i = Math.max( i, i - ( ( viewX + i ) * 100 ) / zoomPercent - srcOrigin + stripW );
                  continue;
                  
               }
               
               int srcX;
               
               if( ( srcX = ( viewX + i ) * 100 / zoomPercent + srcOrigin ) >= screenWidth )
               {
                  
                  done = true;
                  continue;
                  
               }
               
               i += Math.min( srcX + colW, screenWidth ) - srcX;
               
            }
            
            continue;
            
         }
         
         i += incX;

      }
      
      // Restores full-view clips on both graphics before painting is cleared.
      g.setClip( 0, 0, screenWidth, viewHeight );
      bufferGraphics.setClip( 0, 0, screenWidth, viewHeight );

      painting = false;

   }
   
   /**
    * Draws the zoom screen: background tiles, the scaled view from bufferImage inside a 2-pixel
    * white frame, and a bottom bar with the zoom percentage and a hint line.
    */
   public final void paintZoom( Graphics g )
   {
      
      int i, j;
      
      // The image rectangle on screen, grown by 2 pixels on each side for the frame and kept
      // inside the view.
      final int clipX = Math.max( 0, -offsetX - 2 );
      final int clipY = Math.max( 0, Math.min( viewHeight, -offsetY ) - 2 );
      
      final int clipW = ( Math.min( screenWidth, -offsetX - viewX + ( ( loadedImage.getWidth() * zoomPercent ) / 100 ) + 2 ) ) - clipX;
      final int clipH = ( Math.min( viewHeight, Math.max( 0, -offsetY - viewY + ( ( loadedImage.getHeight() * zoomPercent ) / 100 ) ) + 2 ) ) - clipY;
      
      for( j = 0; j < screenWidth; j += getFrameWidth( 11 ) )
         for( i = 0; i < viewHeight; i += getFrameHeight( 11 ) )
         {
            
            // While painting, tiles lying fully inside the image rectangle are skipped.
            if( ( painting == false ) ||
                ( ( clipX > j || clipY > i ) ||
                  ( clipX + clipW ) < ( j + getFrameWidth( 11 ) ) ||
                  ( clipY + clipH < ( i + getFrameHeight( 11 ) ) ) ) )
               drawFrame( g, 11, j, i, Graphics.TOP | Graphics.LEFT );
            
         }
      
      // During a redraw the unscaled image is shown centred and nothing else is drawn.
      if( painting == true )
      {

         g.drawImage( loadedImage, screenWidth / 2, viewHeight / 2, Graphics.VCENTER | Graphics.HCENTER );
         return;

      }
      
      // Clips the buffer to the scaled image so the area past it keeps the background.
      g.setClip( 0, 0, Math.max( 0, Math.min( screenWidth, -offsetX - viewX + ( ( loadedImage.getWidth() * zoomPercent ) / 100 ) ) ),
                       Math.max( 0, Math.min( viewHeight, -offsetY - viewY + ( ( loadedImage.getHeight() * zoomPercent ) / 100 ) ) ) );
      
      g.drawImage( bufferImage, -offsetX, -offsetY, Graphics.TOP | Graphics.LEFT );
      
      g.setClip( 0, 0, screenWidth, screenHeight );
      
      g.setColor( 0xffffff );

      g.fillRect( clipX, clipY, 2, clipH );
      g.fillRect( clipX + clipW - 2, clipY, 2, clipH );
      g.fillRect( clipX + 2, clipY, clipW - 4, 2 );
      g.fillRect( clipX + 2, clipY + clipH - 2, clipW - 4, 2 );

      // The percentage panel is as wide as "999%", or the current value if wider, plus 8 pixels,
      // so its width stays fixed for values up to three digits.
      final int incSpace = ( defaultFont.stringWidth( "999%" ) > defaultFont.stringWidth( "" + zoomPercent + "%" ) ? defaultFont.stringWidth( "999%" ) : defaultFont.stringWidth( "" + zoomPercent + "%" ) ) + 8;
      GameBoard.drawPanel( g, 0, viewHeight, incSpace, screenHeight - viewHeight );
      GameBoard.drawPanel( g, incSpace, viewHeight, screenWidth - incSpace, screenHeight - viewHeight );
      
      final int y = viewHeight + ( ( screenHeight - viewHeight ) - fontHeight ) / 2;
      
      g.setColor( 0xffff00 );
      g.drawString( "" + zoomPercent + "%", incSpace - 4, y, Graphics.RIGHT | Graphics.TOP );
      
      g.setClip( incSpace + 3, y, screenWidth - incSpace - 6, fontHeight );
      
      // The hint is text 11 with its line breaks joined by commas into one line.
      String nav = replaceAll( getString( 11 ), "\n", ", " );
      
      // scroll the hint when it does not fit
      if( defaultFont.stringWidth( nav ) > ( screenWidth - incSpace - 6 ) )
         g.drawString( nav, screenWidth - ( ( frameTime * 3 ) % ( screenWidth + defaultFont.stringWidth( nav ) ) ), y, Graphics.LEFT | Graphics.TOP );
      else
         g.drawString( nav, ( screenWidth + incSpace ) / 2, y,  Graphics.HCENTER | Graphics.TOP );
      
   }
   
   /**
    * Zoom keys: arrows pan by one pixel, keys 1 and 3 step the zoom by 10 from a multiple of 10, 7
    * and 9 step it by 1, and FIRE sets 10 fps and goes to screen 34. pressedKey is used first, and
    * actionKey when pressedKey is 0.
    */
   public final void updateZoom()
   {
      
      if( nextScreen >= 0 )
         return;
      
      boolean needRedraw = false;
      
      int keyCode = pressedKey;
      
      if( keyCode == 0 )
         keyCode = actionKey;
      
      int dstX = 0,
          dstY = 0,
          newZoom = zoomPercent;
      
      switch( keyCode )
      {
         
         case Canvas.UP: dstY = -1; break;
         case Canvas.LEFT: dstX = -1; break;
         case Canvas.RIGHT: dstX = 1; break; 
         case Canvas.DOWN: dstY = 1; break;
         
         case Canvas.FIRE:
            
            Application.fps = 10;
            
            nextScreen = 34;

         break;
         
         case Canvas.KEY_NUM1:
            
            // Rounds to the nearest multiple of 10 before stepping; e.g. 37 becomes 40 and then
            // 50.
            newZoom = ( newZoom + 5 ) / 10;
            newZoom *= 10;
            newZoom += 10;
            
         break;

         case Canvas.KEY_NUM3:
            
            // E.g. 12 becomes 10 and then 0, which the floor below raises to 5.
            newZoom = ( newZoom + 5 ) / 10;
            newZoom *= 10;

            newZoom -= 10;

            if( newZoom < 5 )
               newZoom = 5;
            
         break;

         case Canvas.KEY_NUM7:
            
            newZoom++;

         break;
         
         case Canvas.KEY_NUM9:
            
            // These keys never take the zoom below 5 percent, so zoomPercent stays above zero for
            // the divisions in paintTiles and clampViewport.
            if( --newZoom < 5 )
               newZoom = 5;

         break;
         
      }
      
      int scrollX = 0,
          scrollY = 0,
          scrollW = screenWidth,
          scrollH = viewHeight;
      
      // A zoom change keeps the point at the view centre in place by scaling the saved pan from
      // savedZoom; savedPan 0 on a 176-pixel screen going from 100 to 110 percent gives x = 88 *
      // 110 / 100 - 88 = 8. Only panning refreshes the saved values, so repeated zoom steps all
      // scale from one base and rounding does not pile up.
      if( dstX == 0 &&
          dstY == 0 )
      {
         
         if( newZoom != zoomPercent )
         {
            
            zoomPercent = newZoom;
            
            final int halfH = viewHeight / 2;
            
            // keep the centre of the view in place
            clampViewport( ( savedPanX + screenWidth / 2 ) * zoomPercent / savedZoom - screenWidth / 2,
                           ( savedPanY + halfH ) * zoomPercent / savedZoom - halfH );
            
            needRedraw = true;
            
         }
         
      }
      else
      {

         // Keeps the old view to tell whether clamping let it move.
         scrollX = viewX;
         scrollY = viewY;
         
         savedZoom = zoomPercent;
         
         // The request moves opposite to dstX and dstY, and the pan base is refreshed so later
         // zoom steps start from this position.
         savedPanX = viewX + offsetX - dstX;
         savedPanY = viewY + offsetY - dstY;

         clampViewport( viewX + offsetX - dstX,
                        viewY + offsetY - dstY );
         
         if( ( scrollX != viewX ) ||
             ( scrollY != viewY ) )
         {
            
            // When the view moved, the old buffer is copied to scrollImage and drawn back shifted
            // by one pixel, so only the uncovered 1-pixel column or row is painted; dstX -1
            // repaints the column at screenWidth - 1. Without a scroll buffer the whole view is
            // painted again.
            scrollX = 0;
            scrollY = 0;
            
            if( scrollImage != null )
            {
                  
               // shift the old view and redraw only the uncovered edge
               if( scrollImage != null )
               {
                  
                  scrollGraphics.drawImage( bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT );
                  bufferGraphics.drawImage( scrollImage, dstX, dstY, Graphics.TOP | Graphics.LEFT );
                  
               }

               if( dstX < 0 )
               {
                  
                  scrollX = screenWidth + dstX;
                  scrollW = -dstX;
                  
               }
               else
                  if( dstX > 0 )
                  {

                     scrollX = 0;
                     scrollW = dstX;
                     
                  }
                  else
                     if( dstY < 0 )
                     {

                        scrollY = viewHeight + dstY;
                        scrollH = -dstY;
                        
                     }
                     else
                        if( dstY > 0 )
                        {

                           scrollY = 0;
                           scrollH = dstY;
                           
                        }
               
            }

            needRedraw = true;
            
         }
         
      }
      
      if( needRedraw == true )
      {
         
         // Paints only the area worked out above, or the whole view for a zoom change.
         paintTiles( scrollX, scrollY, scrollW, scrollH );
         
      }
      
   }
   
   /**
    * Resets transfer progress and shows text 30 wrapped 2 pixels inside the screen edge, with only
    * the cancel soft key.
    */
   public final void prepareLoading()
   {
      
      bytesTotal =
      bytesDone = 0;

      textScroll = 0;
      wrappedLines = wrapText( getString( 30 ), screenWidth - 2 );
      
      setSoftKeys( null, cmdCancel );
   }
   
   public final void initScores()
   {

      // Invalidates any earlier request before this upload starts.
      requestSeq++;
      prepareLoading();
      
      String name = readStringAt( 69 );

      playerName = "";
      
      // the name is sent as four hex digits per character
      for( int i = 0; i < name.length(); i++ )
      {
         
         String t;
         
         // Pads each character code to four hex digits; "Al" gives "0041" and "006c", so
         // playerName becomes "0041006c".
         for( t = Integer.toHexString( name.charAt( i ) );
              t.length() < 4;
              t = "0" + t )
            {}
         
         playerName += t;
         
      }
      
      // The top slot's score is the one sent.
      score = readIntAt( 445 );
      
   }
   
   /**
    * Draws the waiting text a third of the way into the free space, then the progress bar centred
    * in the space below with the byte counts on it.
    */
   public final void paintProgress( Graphics g )
   {
      
      int p,
          x = 0,
          y = 0;
      
      for( x = 0; x < screenWidth; x += getFrameWidth( 11 ) )
         for( y = 0; y < screenHeight; y += getFrameHeight( 11 ) )
            drawFrame( g, 11, x, y, Graphics.TOP | Graphics.LEFT );
      
      int barWidth,
          barHeight;
      
      y = ( screenHeight - ( wrappedLines.length * ( fontHeight + 1 ) ) - fontHeight - 4 ) / 3;
      
      for( p = 0, g.setColor( 0xffffff ); ( p < wrappedLines.length ) && ( y < screenHeight ); p++, y += fontHeight + 1 )
         g.drawString( wrappedLines[p],  screenWidth / 2 , y, Graphics.HCENTER | Graphics.TOP );
      
      y += ( ( screenHeight - y ) - fontHeight - 4 ) / 2;

      barWidth = screenWidth - 8;
      barHeight = fontHeight + 2;
      
      // Filled width in proportion to the bytes done; 512 of 2048 bytes on a 168-pixel bar fills
      // 42 pixels, and nothing fills while the total is unknown.
      final int lenSize = ( bytesTotal <= 0 ? 0 : ( bytesDone * barWidth / bytesTotal ) );

      // The same bar is drawn twice with clips: the unfilled part in one colour, then the filled
      // part in green.
      g.setClip( 4 + lenSize, 0, screenWidth - 4 - lenSize, screenHeight );
      GameBoard.drawGradientBar( g,
                                  4,
                                  y,
                                  barWidth,
                                  barHeight,
                                  0x77FFFF );
      

      g.setClip( 0, 0, 4 + lenSize, screenHeight );
      GameBoard.drawGradientBar( g,
                                  4,
                                  y,
                                  barWidth,
                                  barHeight,
                                  0x00ff00 );
      
      g.setClip( 0, 0, screenWidth, screenHeight );

      // Shows "done/total", or only the done count while the total is unknown.
      drawOutlinedText( g,
                        Integer.toString( bytesDone ) + 
                        ( bytesTotal > 0 ? '/' + Integer.toString( bytesTotal ) : "" ),
                        screenWidth / 2,
                        y + 1,
                        Graphics.HCENTER | Graphics.TOP,
                        0x000000,
                        0xffffff );
      
   }
   
   /**
    * Key -1 abandons the request by bumping requestSeq and returns to the menu; otherwise run
    * starts on a new thread on the first frame only.
    */
   public final void updateLoading()
   {
      
      if( nextScreen < 0 )
      {
         
         if( actionKey == -1 )
         {

            requestSeq++;
            nextScreen = 4;
            
         }
         else
            if( frameTime == 1 )
               new Thread( this ).start();
         
      }
      
   }
   
   /**
    * Screen 28 rebuilds the table from saveData, taking slots in order up to the first score of 0
    * or less, at most 8; screen 27 uses the arrays postScore filled. Then it picks the row layout
    * and scrolls to rankSel.
    */
   public final void prepareScoreTable()
   {
      
      textScroll = 0;

      if( currentScreen == 28 )
      {
         
         int i,
             total;
         
         for( total = 0; total < 8; total++ )
            if( readIntAt( 445 + ( total * 4 ) ) <= 0 )
               break;
         
         scoreNames = new String[total];
         scoreValues = new String[total];
         
         for( i = 0; i < total; i++ )
         {
            
            // Slot i keeps its name at 69 + i * 47 and its score at 445 + i * 4; the name slots
            // end right where the scores begin, as 69 + 8 * 47 = 445.
            scoreNames[i] = readStringAt( 69 + ( i * 47 ) );               
            scoreValues[i] = Integer.toString( readIntAt( 445 + ( i * 4 ) ) );
            
         }
         
      }
      
      int w = 0;
      
      for( int k = 0; k < scoreNames.length; k++ )
      {
         
         w = Math.max( w, defaultFont.stringWidth( scoreNames[k] ) + defaultFont.stringWidth( scoreValues[k] ) );
         
      }
      
      // rows take two lines when name and score do not fit side by side
      wideRows = ( w + 10 ) < ( screenWidth - ( ( ( fontHeight + 2 ) * scoreNames.length <= screenHeight ) ? 0 : 4 ) ) ? false : true;
      
      // Scrolls so rankSel is on screen; rankSel 7 with 33-pixel rows on a 208-pixel screen gives
      // textScroll 8 - 6 = 2.
      final int rowH = wideRows ? ( 2 * fontHeight ) + 3 : fontHeight + 2;
      
      if( ( rankSel + 1 ) * rowH > screenHeight )
         textScroll = ( rankSel  + 1 ) - ( screenHeight / rowH );
      
      setSoftKeys( cmdOk, null );
      
   }
   
   /**
    * Draws rows with alternating backgrounds, highlights rankSel, then fills the space below the
    * rows with background tiles, or with text 51 when there are no rows.
    */
   public final void paintScoreTable( Graphics g )
   {
      
      // The first row's shade follows rankSel's parity; -1 % 2 is -1 in Java, so with no selection
      // the first row gets the 0x551D01 shade.
      boolean usingBkg = ( rankSel % 2 == 0 );

      int p,
          f,
          y = 0,
          space = wideRows ? ( 2 * fontHeight) + 3 : fontHeight + 2,
          itemCount = scoreNames.length;

      boolean hasScroll = false;
      
      if( itemCount * space > screenHeight )
      {
         
         hasScroll = true;
         itemCount = screenHeight / space;
         
      }
      
      int minCharSpace = 0;
      
      if( wideRows )
         for( int i = 0; i < scoreNames.length; i++ )
         {
            
            // minCharSpace is the largest overflow of any name, and it sets the length of the
            // slide cycle shared by all names.
            minCharSpace = Math.max( minCharSpace, defaultFont.stringWidth( scoreNames[i] ) - ( screenWidth - 4 - ( hasScroll ? 4 : 0 ) ) + 1 );
            
         }

      for( p = textScroll;
           p < textScroll + itemCount;
           p++,
           usingBkg = !usingBkg )
      {

         if( usingBkg )
            g.setColor( 0x692A11 );
         else
            g.setColor( 0x551D01 );
         
         g.fillRect( 0, y, screenWidth, space );
         
         if( rankSel == p )
            GameBoard.drawGradientBar( g,
                                        1,
                                        y + 1,
                                        screenWidth - 2 - ( hasScroll ? 4 : 0 ),
                                        space - 2,
                                        0x692A11 );
            
         g.setColor( 0xffffff );
         
         // long names slide sideways
         if( wideRows &&
             defaultFont.stringWidth( scoreNames[p] ) > ( screenWidth - 4 ) )
         {
            
            f = defaultFont.stringWidth( scoreNames[p] ) - ( screenWidth - 4 - ( hasScroll ? 4 : 0 ) ) + 1;
            // In a cycle of minCharSpace + 20 frames a name rests for 10 frames, slides left one
            // pixel per frame up to its own overflow f, holds, and resets at the cycle end; with f
            // and minCharSpace both 30, it slides over frames 10 to 40 of a 50-frame cycle.
            f = ( frameTime % ( minCharSpace + 20 ) ) < 10 || ( frameTime % ( minCharSpace + 20 ) ) > ( f + 20 ) ? 0 : Math.min( f, ( frameTime % ( minCharSpace + 20 ) ) - 10);
            g.setClip( 2, 0, screenWidth - 4, screenHeight );
            
            g.drawString( scoreNames[p], 2 - f, y + 1, Graphics.LEFT | Graphics.TOP );
            g.setClip( 0, 0, screenWidth, screenHeight );
            
         }
         else
            g.drawString( scoreNames[p], 2 , y + 1, Graphics.LEFT | Graphics.TOP );

         // In two-line rows the score goes on the second line.
         if( wideRows )
            y += fontHeight + 1;
         
         g.drawString( scoreValues[p], screenWidth - 2 - ( hasScroll ? 4 : 0 ), y + 1, Graphics.RIGHT | Graphics.TOP );
         
         y += fontHeight + 2;

      }
      
      // The bar uses y, the bottom of the drawn rows, as its height.
      if( hasScroll )
      {
            
         g.setColor( 0xffffff );
         g.fillRect( screenWidth - 4, 0, 4, y );

         g.setColor( 0x551D01 );
         g.fillRect( screenWidth - 4 + 1,
                     1 + textScroll * ( y - 2 ) / scoreNames.length,
                     2,
                     (( textScroll + itemCount ) * ( y - 2 ) / scoreNames.length) -
                     ( textScroll * ( y - 2 ) / scoreNames.length ) );
            
      }

      if( y < screenHeight )
      {

         g.setClip( 0, y, screenWidth, screenHeight - y );

         // Tiles start on the tile grid at or above y so they line up with background drawn
         // elsewhere.
         for( int x2 = 0; x2 < screenWidth; x2 += getFrameWidth( 11 ) )
            for( int y2 = y - ( y % getFrameHeight( 11 ) ); y2 < screenHeight; y2 += getFrameHeight( 11 ) )
               drawFrame( g, 11, x2, y2, Graphics.TOP | Graphics.LEFT );

         if( scoreNames.length == 0 )
         {
            
            g.setColor( 0xffffff );
            g.drawString( getString( 51 ),
                          screenWidth / 2,
                          ( ( screenHeight - fontHeight ) / 2 ),
                          Graphics.TOP | Graphics.HCENTER );
            
         }

      }
         
   }
   
   /**
    * FIRE leaves the table for returnState, or the menu when it is 0, clearing rankSel and
    * returnState.
    */
   public final void updateScoreTable()
   {
      
      if( nextScreen < 0 )
         switch( actionKey )
         {
            
            case Canvas.UP:
               
               if( textScroll > 0 )
                  textScroll--;
            
            break;
            
            case Canvas.DOWN:
               
               final int
                  rowH = wideRows ? ( 2 * fontHeight ) + 3 : fontHeight + 2,
                  visItems = screenHeight / rowH;

               if( textScroll + visItems < scoreNames.length )
                  textScroll++;
            
            break;
            
            case Canvas.FIRE:
            rankSel = -1;
            
            nextScreen = ( returnState == 0 ) ? 4 : returnState;
            returnState = 0;
            
            break;
            
         }
      
   }
   
   /**
    * Gallery name box of at most 15 characters with OK and back; MainCanvas.running is cleared
    * while it is shown, and commandAction sets it again.
    */
   public final void openNameEntry()
   {
      
      textBox = new TextBox( getString( 39 ), "", 15, TextField.ANY );
      
      textBox.addCommand( cmdOk );
      textBox.addCommand( cmdBack );

      textBox.setCommandListener( this );

      MainCanvas.running = false;
      Display.getDisplay( Application.instance ).setCurrent( textBox );
      
   }
   
   /**
    * Rename box for a new score, prefilled with the cached name, the name saved at offset 22, or
    * text 38 when neither is set; it offers only OK.
    */
   public final void openRenameEntry()
   {
      
      if( rankingName == null )

         if( ( rankingName = readStringAt( 22 ) ) == null ||
             rankingName.length() <= 0 )
            rankingName = getString( 38 );         
      
      textBox = new TextBox( getString( 39 ), rankingName, 15, TextField.ANY );
      
      textBox.addCommand( cmdOk );
      textBox.setCommandListener( this );

      MainCanvas.running = false;
      Display.getDisplay( Application.instance ).setCurrent( textBox );
      
   }

   /**
    * Handles the name box commands. On screens 14 and 15 a valid name starts the gallery fetch or
    * the name check; on the rename screen a non-empty name is saved into the local table, which
    * then opens. Branches that do not return give the display back to the game canvas.
    */
   public final void commandAction( Command cmd, Displayable display )
   {
      
      if( currentScreen == 14 ||
          currentScreen == 15 )
      {
         
         if( cmd == cmdOk )
         {
            
            // Trimmed first; the loop stops at the first character that is not a space, letter or
            // digit, leaving i short of the length.
            playerName = textBox.getString().trim();

            int i;
            
            // only letters, digits and spaces are accepted
            for( i = 0; i < playerName.length(); i++ )
            {
               
               if( playerName.charAt( i ) == ' ' )
                  continue;
               
               if( ( playerName.charAt( i ) >= 'a' &&
                     playerName.charAt( i ) <= 'z' ) ||
                   ( playerName.charAt( i ) >= 'A' &&
                     playerName.charAt( i ) <= 'Z' ) ||
                   ( playerName.charAt( i ) >= '0' &&
                     playerName.charAt( i ) <= '9' ) )
                  continue;
               
               break;
               
            }
            
            // An empty or invalid name goes to the error text for the same box, 17 or 18, whose
            // FIRE reopens that box.
            if( playerName.length() <= 0 ||
                i < playerName.length() )
            {
               
               if( currentScreen == 14 )
                  nextScreen = 17;
               else
                  nextScreen = 18;

            }
            else
            {
               
               // Screen 14 stores the name in slot 0, the selected entry on this path, and fetches
               // it; screen 15 goes to the name check. Back goes to 12 from 14 and to the menu
               // from 15.
               if( currentScreen == 14 )
               {
                  
                  galleryNames[0] = playerName;
                  nextScreen = 16;
                  
               }
               else
                  nextScreen = 8;
               
            }
            
         }
         else
            if( currentScreen == 14 )
               nextScreen = 12;
            else
               nextScreen = 4;
         
      }
      else
         if( cmd == cmdOk )
         {
            
            // Line breaks become spaces before trimming.
            String r = textBox.getString().replace( '\n', ' ' );
            
            r = r.trim();
            
            // An empty name keeps the box open.
            if( r.length() <= 0 )
               return;
            
            // The name is written to offset 22 only when it changed.
            if( r.compareTo( rankingName ) != 0 )
               writeStringAt( rankingName = r, 22 );
            
            // The slot is found before inserting so rankSel marks the new row; taking the top slot
            // sets returnState to 32, whose FIRE starts the score upload after the table.
            rankSel = findScoreSlot();
            insertScore();
            saveData();

            nextScreen = 28;
            returnState = ( rankSel == 0 ) ? 32 : 0;
            
         }
         else
            return;
      
      Application.game.gameLoop();
      
      MainCanvas.running = true;
      Display.getDisplay( Application.instance ).setCurrent( Application.game );

   }
   
   /**
    * Returns the first of the 8 slots whose saved score is lower than GameBoard.score, or -1 when
    * none is; equal scores stay above, so scores 500, 300, 300, 100 and a score of 300 give slot
    * 3.
    */
   public static final int findScoreSlot()
   {
      
      int k,
          totalScores = 8,
          finalScore = GameBoard.score;

      for( k = 0; k < totalScores; k++ )
         if( readIntAt( 445 + ( k * 4 ) ) < finalScore )
            break;

      if( k >= totalScores )
         return( -1 );
      
      return( k );
   }
   
   /**
    * Puts rankingName and GameBoard.score into the slot from findScoreSlot, moving lower entries
    * down and dropping slot 7; a score that does not qualify changes nothing.
    */
   public static final void insertScore()
   {

      int j,
          finalRanking = findScoreSlot();

      if( finalRanking < 0 )
         return;
      
      int finalScore = GameBoard.score;

      // shift the lower names and scores down one slot
      for( j = 328; j >= finalRanking * 47; j-- )
         saveData[116 + j] = saveData[69 + j];
      
      // Same backward copy for the 4-byte scores, with 27 the last byte of slot 6 (7 * 4 - 1) as
      // 328 is for the 47-byte names (7 * 47 - 1); copying from the end lets the overlapping shift
      // read each byte before overwriting it.
      for( j = 27; j >= finalRanking * 4; j-- )
         saveData[449 + j] = saveData[445 + j];

      writeStringAt( rankingName, 69 + ( finalRanking * 47 ) );
      writeIntAt( finalScore, 445 + ( finalRanking * 4 ) );

   }

   /**
    * Worker thread entry; at most one job matches the screen current when it starts.
    */
   public final void run()
   {
      
      if( currentScreen == 31 )
         postScore();
      
      if( currentScreen == 10 )
         fetchGalleryList();
         
      if( currentScreen == 8 )
         checkName();
      
      if( currentScreen == 7 )
         uploadPicture();
      
      if( currentScreen == 16 )
         fetchGalleryItem();
      
   }
   
   /**
    * Fetches url by HTTP GET and returns the body, or null when the server gives no positive
    * length, on any exception, or when fewer than bytesTotal bytes arrive, as when requestSeq
    * moves away from seq. It adds to bytesDone without resetting it, so callers reset it first
    * (prepareLoading does).
    */
   public static final byte[] downloadBytes( String url,
                                             final int seq )
   {
      
      byte[] buffer;
      
      HttpConnection conn;
      conn = null;

      InputStream strmIn;
      strmIn = null;
      
      try
      {
         
         conn =  (HttpConnection)Connector.open( "http://" + url,
                                                 Connector.READ,
                                                 true );
         
         conn.setRequestMethod( HttpConnection.GET );
         // no-transform asks any proxy to pass the body through unchanged.
         conn.setRequestProperty( "Cache-Control", "no-transform" );
         
         int length;
         
         if( ( length = (int)conn.getLength() ) <= 0 ||
             seq != requestSeq )
         {

            try
            {
               conn.close();
               return( null );
            }
            catch( Exception e )
            {
               return( null );
            }
            
         }

         bytesTotal = length;
         
         strmIn = conn.openInputStream();

         final byte[] chunk = new byte[1024];
         
         int read;
         ByteArrayOutputStream strmOut = new ByteArrayOutputStream();
         
         for( read = 1;
              ( read > 0 ) &&
              seq == requestSeq;
              )
         {
            
            // Reads at most what is left of the announced length, so a longer body is cut at that
            // length.
            if( ( read = strmIn.read( chunk,
                                      0,
                                      Math.min( bytesTotal - bytesDone, chunk.length ) ) ) > 0 &&
                seq == requestSeq )
            {
               
               bytesDone += read;
               strmOut.write( chunk, 0, read );
               
            }

            Thread.yield();

         }

         buffer = strmOut.toByteArray();
         
      }
      catch( Exception e )
      {
         
         buffer = null;
         
      }

      try{ strmIn.close(); }
      catch( Exception e ) {}

      try{ conn.close(); }
      catch( Exception e ) {}

      // A partial transfer gives null.
      if( bytesDone < bytesTotal )
         buffer = null;
      
      return( buffer );
      
   }

   
   /**
    * Requests the selected gallery entry by its lowercase name with spaces sent as %20, sized to
    * the screen width and view height. A three-byte "NOK" reply goes to screen 21, any other body
    * goes to loadImageFromBytes, and a failed download goes to screen 20.
    */
   public static final void fetchGalleryItem()
   {
      
      final int seq = requestSeq;
      String fullName = new String( galleryNames[gallerySel] );
      fullName = fullName.toLowerCase();
      
      for( int i = fullName.indexOf( ' ' );
                i >= 0;
                fullName = fullName.substring( 0, i ) + "%20" + fullName.substring( i + 1 ),
                i = fullName.indexOf( ' ' )
         )
      {
         
      }

      byte[] bytes = downloadBytes( serverUrl + "/net/get.asp?n=" + fullName + "&w=" + screenWidth + "&h=" + viewHeight, seq );
      
      if( seq != requestSeq )
         return;
      
      if( bytes != null )
      {

         if( bytes.length == 3 &&
             bytes[0] == 'N' &&
             bytes[1] == 'O' &&
             bytes[2] == 'K' )
            nextScreen = 21;
         else
            loadImageFromBytes( bytes );

      }
      else
         nextScreen = 20;

   }
   
   /**
    * Sends the saved score with the user id, the hex-encoded name and the MIDlet-Jar-URL property
    * as % escapes, then reads the reply into the score table and opens screen 27.
    */
   public static final void postScore()
   {

      final int seq = requestSeq;
      
      String urlEnc = Application.instance.getAppProperty( "MIDlet-Jar-URL" );
      
      String enc = "";
            
      if( urlEnc != null )
         for( int j = 0; j < urlEnc.length(); j++ )
         {

            enc += "%";
            // Each character becomes % and its hex code; 'h' gives "%68".
            enc += Integer.toHexString( urlEnc.charAt( j ) );
            
         }
      
      String url = leaderboardUrl + "/net/post.asp?" +
                   ( userId > 0 ? "UID=" + userId + "&" : "" ) +
                   ( playerName.length() != 0 ? "name=" + playerName + "&" : "" ) +
                   "score=" + score +
                   ( enc.length() != 0 ? "&url=" + enc : "" );
      
      // cut long requests at a parameter or escape boundary
      if( url.length() > 250 )
      {
            
         int o;
            
         // Cuts at the last '%' or '&' at index 250 or below, so no escape or parameter is split.
         for( o = 250; o > 0; o-- )
            if( url.charAt( o ) == '%' ||
                url.charAt( o ) == '&' )
               break;
                  
         url = url.substring( 0, o );

      }
      
      byte bytes[] = downloadBytes( url, seq );
      
      if( seq != requestSeq )
         return;
      
      if( bytes != null )
      {
         
         int i, k, l;
         
         try
         {
            
            String body = "";
            
            for( i = 0; i < bytes.length; i++ )
               body += (char)bytes[i];
            
            // The reply is split by carriage returns (13): first the user id, then rankSel, then
            // one line per entry.
            i = body.indexOf( 13 );

            k = userId;
            
            userId = Integer.parseInt( body.substring( 0, i ) );
            
            if( userId != k )
            {
               
               writeIntAt( userId, 18 );
               saveData();
               
            }
            
            l = i + 1;
            
            i = body.indexOf( 13, l );
            
            rankSel = Integer.parseInt( body.substring( l, i ) );
            
            // The number of carriage returns after the rankSel line sets the number of entries.
            l = 0;
            
            for( k = i; k > 0; )
               if( ( k = body.indexOf( 13, k + 1 ) ) > 0 )
                  l++;

            scoreNames = new String[l];
            scoreValues = new String[l];
            
            l = 0;
            
            // Each entry is "score name" with the name as four hex digits per character, the form
            // initScores sends; "150 0041006c" gives score "150" and name "Al".
            while( i > 0 && i < (body.length() - 1) )
            {
               // Score
               int j = i + 1;
               
               k = body.indexOf( ' ', j );
               scoreValues[l] = body.substring( j, k );
               
               // Name
               j = k + 1;
               i = body.indexOf( 13, j );
               
               scoreNames[l] = "";
               
               while( j + 3 < i )
               {
                  
                  scoreNames[l] += (char)Integer.parseInt( body.substring( j, j + 4 ), 16 );
                  j += 4;
                  
               }
               
               l++;
               
            }
            
            if( seq == requestSeq )
               nextScreen = 27;
            
         }
         catch( Exception e )
         {
            
            // Any parse error, such as a missing separator, goes to screen 20 unless the request
            // was cancelled.
            if( seq == requestSeq )
               nextScreen = 20;
            
         }
         
      }
      else
         nextScreen = 20;
      
   }
   
   /**
    * Downloads the gallery list, a count line followed by one name per line, into galleryNames
    * from slot 1, then opens the list; errors go to screen 20.
    */
   public static final void fetchGalleryList()
   {

      final int seq = requestSeq;
      
      byte bytes[] = downloadBytes( serverUrl + "/net/getGallery.asp", seq );
      
      if( seq != requestSeq )
         return;
      
      if( bytes != null )
      {
         
         int i, k;
         
         try
         {
            
            String body = "";

            for( i = 0; i < bytes.length; i++ )
               body += (char)bytes[i];

            int maxList;
            
            k = body.indexOf( 13 );
            
            // each entry ends with its own line break, so the count cannot exceed what is left of the body
            maxList = Integer.parseInt( body.substring( 0, k ) );
            
            if( maxList < 0 ||
                maxList > body.length() - k )
               throw new NumberFormatException();
            
            // slot 0 is kept for the entry to type a name
            galleryNames = new String[ maxList + 1 ];

            for( i = 0; i < maxList; i++ )
            {
               
               int next = body.indexOf( 13, k + 1 );
               galleryNames[i + 1] = body.substring( k + 1, next );
               k = next;
               
            }

            if( seq == requestSeq )
               nextScreen = 11;

         }
         catch( Exception e )
         {
            
            if( seq == requestSeq )
               nextScreen = 20;
            
         }
         
      }
      else
         nextScreen = 20;
      
   }
   
   /**
    * Uploads the saved picture, or the resource named by frameInfo[13][0] when none is saved,
    * under the player's name, then waits for the server's reply; "OK" goes to screen 9 and
    * anything else to screen 20.
    */
   public static final void uploadPicture()
   {
      
      final int seq = requestSeq;
      byte[] bytes;
      
      if( ( bytes = loadSavedImage() ) == null )
         bytes = readResource( "" + frameInfo[13][0] + ".png" );
      
      String fullName = new String( playerName );
      fullName = fullName.toLowerCase();
      
      for( int i = fullName.indexOf( ' ' );
                i >= 0;
                fullName = fullName.substring( 0, i ) + "%20" + fullName.substring( i + 1 ),
                i = fullName.indexOf( ' ' )
         )
      {
         
      }

      bytesTotal = bytes.length;

      HttpConnection conn;
      conn = null;
      
      OutputStream strmOut;
      strmOut = null;
      
      boolean success;
      
      try
      {
         
         // With serverUrl "h/p" and uploadPort ":81", the host part becomes "h:81" followed by
         // "/p".
         String serverUrlName = "http://";
         int i;
         
         // the upload goes to the port reported by the name check
         if( ( i = serverUrl.indexOf( '/' ) ) < 0 )
            serverUrlName += serverUrl + uploadPort;
         else
            serverUrlName += serverUrl.substring( 0, i ) + uploadPort + serverUrl.substring( i );

         // The query carries the lowercase name and the byte count, so the body length is known
         // before any data is sent.
         conn = (HttpConnection)Connector.open( serverUrlName + "/net/put.asp?n=" + fullName + "&s=" + bytes.length,
                                                Connector.READ_WRITE,
                                                true );
         
         conn.setRequestProperty( "Content-Type", "application/octet-stream" );
         
         strmOut = conn.openOutputStream();

         bytesDone = 0;
         
         int written;
         
         // Writes in 1024-byte chunks and stops early when the request is cancelled.
         while( bytesDone < bytesTotal &&
                seq == requestSeq )
         {
            
            written = Math.min( 1024, bytesTotal - bytesDone );
            strmOut.write( bytes, bytesDone, written );
            bytesDone += written;
            
            Thread.yield();
            
         }
         
      }
      catch( Exception e ) {}
      
      try{ strmOut.close(); }
      catch( Exception e ) {}

      try
      {
         
         final int responseCode = conn.getResponseCode();
         // The send counts only when every byte went out and the server answered 200.
         success = bytesDone >= bytesTotal && responseCode == HttpConnection.HTTP_OK;
         
      }
      catch( Exception e )
      {
         
         success = false;
         
      }

      if( success == true )
      {
      
         final byte[] res = new byte[10];
         int read = 0;
         long start;
         InputStream strmIn = null;
         start = System.currentTimeMillis();
         
         try
         {
            
            strmIn = conn.openInputStream();

            // Waits up to 20 seconds for reply bytes; success needs at least 2 bytes beginning
            // with "OK".
            while( read <= 0 &&
                   seq == requestSeq &&
                   ( start + 20000L ) > System.currentTimeMillis() )
            {
               
               read = strmIn.read( res );
               Thread.yield();
               
            }
            
            success = ( ( read >= 2 ) &&
                        ( res[0] == 'O' ) &&
                        ( res[1] == 'K' ) );

         }
         catch( Exception e )
         {

            success = false;
            
         }
         
         try{ strmIn.close(); }
         catch( Exception e ) {}

      }
      
      try{ conn.close(); }
      catch( Exception e ) {}
      
      if( seq != requestSeq )
         return;
      
      // A cancelled upload sets no screen.
      if( success == true )
         nextScreen = 9;
      else
         nextScreen = 20;
      
   }
   
   /**
    * Asks the server about the typed name: "NOK" goes to screen 19, "OK" with an optional port
    * goes to the upload screen 7, and anything else, a failed download included, goes to 20. A
    * cancelled request sets nothing.
    */
   public static final void checkName()
   {
      
      final int seq = requestSeq;
      String fullName = new String( playerName );
      fullName = fullName.toLowerCase();

      for( int i = fullName.indexOf( ' ' );
                i >= 0;
                fullName = fullName.substring( 0, i ) + "%20" + fullName.substring( i + 1 ),
                i = fullName.indexOf( ' ' )
         )
      {
         
      }

      byte[] bytes = downloadBytes( serverUrl + "/net/checkName.asp?n=" + fullName, seq );
      
      if( seq == requestSeq )
      {

         int action = 20;
         
         if( bytes != null )
         {
            
            if( bytes.length == 3 &&
                bytes[0] == 'N' &&
                bytes[1] == 'O' &&
                bytes[2] == 'K' )
               action = 19;
            else
               if( bytes.length >= 2 &&
                   bytes[0] == 'O' &&
                   bytes[1] == 'K' )
               {

                  // anything after "OK" is the port for the upload
                  if( bytes.length > 2 )
                  {

                     uploadPort = ":";
                     
                     for( int i = 2; i < bytes.length; i++ )
                        uploadPort += (char)bytes[i];
                     
                  }
                  else
                     uploadPort = "";
                  
                  action = 7;
                  
               }
         
         }

         nextScreen = action;

      }
      
   }
   
}

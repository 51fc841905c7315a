package com.dorvinex.common.util;

import app.core.AppConstants;
import app.core.MainUtil;
import app.core.MoveValidator;

import java.util.ArrayList;
import java.util.List;

public class BoardUtil {
	
	/**
	 * Returns each matching square as a two-character string of column then row, in ascending
	 * index order. For example, index 13 gives "51". Returns an empty list when nothing matches.
	 */
	public static List<String> findSquares(byte[] board, byte type){
		List<String> squares = new ArrayList<String>();
		for (int i = 0; i < board.length; i++) {
			if (type == board[i]) {
				squares.add(""+i%8 + i/8);
			}
		}
		return squares;
	}

	/**
	 * Rotates the board 180 degrees, so index i moves to 63 - i; for example, 63 goes to 0. The
	 * input must hold 64 cells. A new array is returned.
	 */
	public static byte[] flipRows(byte[] inboard){
		byte[] a = new byte[64];
		for (int row = 7, row2 = 0; row >= 0; row--, row2++) {
			for (int col = 7, col2_ = 0; col >= 0; col--, col2_++) {
				a[row2 * 8 + col2_] = inboard[row * 8 + col];
			}
		}
		return a;
	}
	
	//flip  a board and create a FEN
	public static String encodeBoard(String castling, byte[] board, int EPIndex, byte turnSide, boolean isFlip) {
		byte[] a = board;
		// Without a flip the caller's array goes straight to toFen. With a flip a separate array
		// is used, so the caller's board is not changed.
		if (isFlip) {
			//create a copy to use
			a = new byte[64];
			System.arraycopy(board, 0, a, 0, 64);
			a = flipRows(a);
		}
		return MainUtil.toFen(a, castling, turnSide, "-", EPIndex);
	}

	//find the given piece type on the board that can make a valid move to the specified cell
	public static String resolveMove(byte pieceToMove, byte[] board, int destX, int destCount, boolean isFlip, String file_hint) {
		String retval = "";
		for (String cell : findSquares(board, pieceToMove)) {
			int x = Character.getNumericValue(cell.charAt(0));
			int y = Character.getNumericValue(cell.charAt(1)); 
			if (MoveValidator.isValidMove(board, x, y, destX, destCount, isFlip)) {
				if (file_hint != null && file_hint.length() > 0) {
					if (Character.isDigit(file_hint.charAt(0))) {
						// The whole hint is parsed as a number, so it must be digits only. A rank
						// of 3 matches y 5.
						if (8 - Integer.valueOf(file_hint) == y)
							return (retval = "" + x + y);
					} else {
						// A file letter counts from 'a' as 0 and is mirrored when the board is
						// flipped. For example, 'c' is 2, or 5 when flipped.
						int idx = file_hint.charAt(0)-'a';
						if (isFlip) idx = 7 - idx;
						if (idx == x)
							return (retval = "" + x + y);
					}
				} else {
					//default case, nothing specified
					return (retval = "" + x + y);
				}
			}
		}
		return retval;
	}
	
	public static byte[] defaultBoard() {
		byte[] a = new byte[64];
		System.arraycopy(AppConstants.defaultBoard, 0, a, 0, 64);
		return a;
	}

	//gives which side's turn it is in the position in this FEN
	public static String sideToMove(String FEN) {
		char turnSymbol;
		// Returns "" when there is no space or the FEN starts with one. Any symbol other than 'b'
		// counts as White.
		int start = FEN.indexOf(' ');
		if (start>0) 
			turnSymbol = FEN.charAt(start+1);
		else
			return "";
		return ('b'== turnSymbol)?"Black":"White";
	}

	/**
	 * Reverses only the row order and keeps columns as they are. For example, index 0 moves to 56.
	 */
	public static byte[] mirrorBoard(byte[] inboard) {
		byte[] a = new byte[64];
		for (int row = 7, row2 = 0; row >= 0; row--, row2++) {
			for (int col = 0, col2 = 0; col <= 7; col++, col2++) {
				a[row2 * 8 + col2] = inboard[row * 8 + col];
			}
		}

		return a;
	}
	
	//is the piece of the side to move (0 white, 1 black)
	public static boolean isPieceOfSideToMove(byte piece, int sideToMove) {
		// The tens digit gives the side: 1 is white and 2 is black, as parseBoard encodes it.
		return ( ( (0 == sideToMove) && (piece/10==1) ) || ( ( (1 == sideToMove) && (piece/10==2) ) ) );
	}

	// is the piece a pawn moving one rank forward onto an edge rank
	public static boolean isPawnOnEdge(int sourceIndex, int destIndex, int targetIndexY, byte[] board, boolean isWhiteTop) {
		// The cell is read as destIndex * 8 + sourceIndex, so destIndex is the row and sourceIndex
		// the column.
		byte pawnOnEdge = board[destIndex * 8 + sourceIndex];
		boolean isWhitePawn = isWhite(pawnOnEdge);
		int DIR = ((isWhiteTop ? isWhitePawn : !isWhitePawn)) ? 1 : -1;

		return ( pawnOnEdge % 10 == 1 && ( targetIndexY==0 || targetIndexY==7 ) && (targetIndexY - destIndex) == DIR );
	}
	
	public static boolean isSameSide(byte mover, int target) {
		// Compares tens digits only. An empty cell, 0, matches no piece coded 10 or above.
		return (target / 10 == mover / 10);
	}

	//is this a white piece
	public static boolean isWhite(int piece) {
		return piece / 10 == 1;
	}
	
	/**
	 * parse a FEN into a 64 cell board, flipped when black is to move
	 * @param FEN
	 */
	public static byte[] parseBoard(String FEN) {
		char c;
		char[] a = FEN.toCharArray();
		byte[] b = new byte[64];
		
		int row = 0;
		int col = 0;
		
		for (int i = 0; i < a.length; i++) {
			c = a[i];
			if (' ' == c) {
				i++;
				char turnSymbol = a[i];
				break;
			} else if ('/' == c) {
				row++;
				col = 0;
				continue;
			} else if (!MainUtil.isDigit(c)){
				
				// Letters for which pieceValue returns -1 are skipped without moving the column.
				int v = MainUtil.pieceValue(c);
				
				if (v != -1) {
					int index = (row*8+col); //board index
					// Pieces past the 64th cell are dropped, but the column still advances.
					if (index < 64)
						if (Character.isLowerCase(c)) {
							v += 20;//add 2 * 10
							b[index] = (byte)v;

						} else {
							v += 10;
							b[index] = (byte)v;
						}
					col++;
				}
			} else {
				col += Character.digit(c,10);
				continue;
			}
		}
		// Boards with Black to move are returned rotated 180 degrees.
		return "Black".equals(sideToMove(FEN))?flipRows(b):b;
	}
	
	public static boolean isSpecialPiece(int piece) {
		// Matches the bare values 5 and 6 with no side digit, so a coded piece such as 15 returns
		// false.
		return (5 == piece) || (6 == piece);
	}
}

/*
 * Stand-in for the UC game SDK (sign-in and billing), which no registry serves; only what the game calls.
 */
package cn.uc.gamesdk.info;

/** The order of a completed payment; this stand-in completes none. */
public class OrderInfo {
}

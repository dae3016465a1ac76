package com.welrator.eib.ui;

/**
 * Client handler of a two-state component (state 0 off, 1 on).
 */
public interface Hnd2State extends HndState {
}

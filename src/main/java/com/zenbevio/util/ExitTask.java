package com.zenbevio.util;

final class ExitTask implements Runnable {

  @Override
  public void run() {
    // Ends the whole process with status 0, so run never returns normally.
    System.exit(0);
  }
}

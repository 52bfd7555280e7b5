package com.yandex.metrica_impl;

public final class R {

  private R() {
  }

  public static final class id {

    private id() {
    }

    public static final int yandex_ads_context = 0x7f07010a;
  }

  public static final class string {

    private string() {
    }

    public static final int yandex_ads_context = 0x7f0c00a3;
    public static final int yandex_ads_context_allow_parsing = 0x7f0c00a4;
    public static final int yandex_ads_context_do_not_parse = 0x7f0c00a5;
  }

}

package com.telvobex.android.mon.webapp.moneapi

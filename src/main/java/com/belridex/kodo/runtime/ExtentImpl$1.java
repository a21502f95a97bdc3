package com.belridex.kodo.runtime;

class ExtentImpl$1 {}

package com.belridex.kodo.query;

class QueryImpl$1 {}

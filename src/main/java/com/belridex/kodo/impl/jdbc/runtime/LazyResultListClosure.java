package com.belridex.kodo.impl.jdbc.runtime;

class LazyResultListClosure
{
}

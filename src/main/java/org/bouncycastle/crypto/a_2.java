package org.bouncycastle.crypto;

public interface a_2
{

    public abstract int a();

    public abstract void a(byte input[], int offset, int length);

    public abstract int b(byte output[], int offset);
}

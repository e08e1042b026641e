package go.nordaVex.gojni;

public final class R {}

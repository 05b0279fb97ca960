package hu.ixsazo.backstagemobile.retrofit;

public class BarcodeCheckResult {
    private String code;
    private String name;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}

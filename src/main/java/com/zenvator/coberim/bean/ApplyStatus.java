package com.zenvator.coberim.bean;

/**
 * Converts between stored int codes and application states: ToApplyStatus decodes, GetValue
 * encodes, using 0 None, 1 Applied and 2 OK.
 */
public enum ApplyStatus{
    None(0),
    Applied(1),
    OK(2);

    private int status;

    ApplyStatus(int status) {
        this.status = status;
    }

    public static ApplyStatus ToApplyStatus(int status){
        ApplyStatus applyStatus;
        // Any other code, such as 7 or -1, falls through to None. So ToApplyStatus(GetValue())
        // round-trips for all three constants, but not every int round-trips.
        switch (status){
            case 1:
                applyStatus = ApplyStatus.Applied;
                break;
            case 2:
                applyStatus = ApplyStatus.OK;
                break;
            case 0:
            default:
                applyStatus = ApplyStatus.None;
        }

        return applyStatus;
    }

    public int GetValue() {
        return this.status;
    }
}

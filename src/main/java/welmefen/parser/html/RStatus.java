package welmefen.parser.html;

/**** Result status (a light version of an HRESULT) ****/
public class RStatus
  // bit 31:   failure flag (negative value means failure)
  // bits 15-7: module + 4 (module 0 to 511)
  // bits 6-0:  code (0 to 127)

{
  public static final RStatus Ok = new RStatus(true, 0, 0);
  public static final RStatus Failure = new RStatus(false, 0, 0);
  
  private final long rscFailure = 0x80000000;
  private final long rscSuccess = 0x00000000;
  private final long rscFacility = 0x00040000;
  private long mStat;
  
  RStatus(long l) { mStat = l; }
  RStatus(boolean isSuccess) { mStat = isSuccess ? rscSuccess : rscFailure; }
  RStatus(boolean isSuccess, int module, int code)
  {
    // For success, module 1 and code 3: ((1+4)<<7)+3 = 643. Module() gives (643>>7 & 0x1ff)-4 = 1,
    // and Code() gives 643&0x7f = 3.
    mStat = (isSuccess ? rscSuccess : rscFailure) + ((module + 4) << 7) + code;
  }

  boolean equals(RStatus that) { return that.mStat == mStat; }
  boolean notEquals(RStatus that) { return that.mStat != mStat; }

  boolean IsSuccess() { return mStat >= 0; }
  int Code() { return (int)(mStat & 0x7f); }
  /**
   * Undoes the +4 offset applied when the module is stored.
   */
  int Module() { return (int)((mStat >> 7 & 0x1ff) - 4); }
  long ToHRESULT() { return mStat; } // underlying HRESULT
}

package app.device;

/**
 * Each array lists its values in ascending numeric order; new values should go in at their sorted
 * place.
 */
public final class StyleableIds {

    public static final int[] attrSetA = {
            0x7f040034, 0x7f040036, 0x7f040037, 0x7f04008c,
            0x7f04008d, 0x7f04008e, 0x7f04008f, 0x7f040090,
            0x7f040091, 0x7f040094, 0x7f04009b, 0x7f04009c,
            0x7f0400ab, 0x7f0400c7, 0x7f0400c8, 0x7f0400c9,
            0x7f0400ca, 0x7f0400cb, 0x7f0400d2, 0x7f0400d5,
            0x7f0400fc, 0x7f040140, 0x7f04014b, 0x7f04014e,
            0x7f04014f, 0x7f040178, 0x7f04017b, 0x7f040196,
            0x7f04019f
    };
    /**
     * This single value also opens attrSetU and attrSetBigE.
     */
    public static final int[] attrSetB = {
            0x10100b3
    };
    public static final int[] attrSetC = {
            0x101013f
    };
    /**
     * Empty array, length 0.
     */
    public static final int[] attrSetD = {
    };
    public static final int[] attrSetE = {
            0x7f040034, 0x7f040036, 0x7f04007b, 0x7f0400c7,
            0x7f04017b, 0x7f04019f
    };
    public static final int[] attrSetF = {
            0x7f0400ac, 0x7f0400d3
    };
    public static final int[] attrSetG = {
            0x10100f2, 0x7f040042, 0x7f040043, 0x7f0400f2,
            0x7f0400f3, 0x7f040103, 0x7f040164, 0x7f040165
    };
    /**
     * Same values in the same order as attrSetBigU; a change to one is not mirrored in the other.
     */
    public static final int[] attrSetH = {
            0x101011c, 0x1010194, 0x1010195, 0x1010196, 0x101030c, 0x101030d
    };
    public static final int[] attrSetI = {
            0x10100d0, 0x1010199
    };
    public static final int[] attrSetJ = {
            0x1010199, 0x1010449, 0x101044a, 0x101044b
    };
    public static final int[] attrSetK = {
            0x1010119, 0x7f04016b, 0x7f040194, 0x7f040195
    };
    public static final int[] attrSetL = {
            0x1010142, 0x7f040191, 0x7f040192, 0x7f040193
    };
    public static final int[] attrSetM = {
            0x1010034, 0x101016d, 0x101016e, 0x101016f,
            0x1010170, 0x1010392, 0x1010393
    };
    public static final int[] attrSetN = {
            0x1010034, 0x7f04002f, 0x7f040030, 0x7f040031,
            0x7f040032, 0x7f040033, 0x7f0400b6, 0x7f0400ba,
            0x7f0400d8, 0x7f0400ef, 0x7f040181
    };
    public static final int[] attrSetO = {
            0x1010057, 0x10100ae, 0x7f040000, 0x7f040001,
            0x7f040002, 0x7f040003, 0x7f040004, 0x7f040005,
            0x7f040006, 0x7f040007, 0x7f040008, 0x7f040009,
            0x7f04000a, 0x7f04000b, 0x7f04000c, 0x7f04000e,
            0x7f04000f, 0x7f040010, 0x7f040011, 0x7f040012,
            0x7f040013, 0x7f040014, 0x7f040015, 0x7f040016,
            0x7f040017, 0x7f040018, 0x7f040019, 0x7f04001a,
            0x7f04001b, 0x7f04001c, 0x7f04001d, 0x7f04001e,
            0x7f040021, 0x7f040022, 0x7f040023, 0x7f040024,
            0x7f040025, 0x7f04002e, 0x7f04003b, 0x7f04003c,
            0x7f04003d, 0x7f04003e, 0x7f04003f, 0x7f040040,
            0x7f040045, 0x7f040046, 0x7f040077, 0x7f040078,
            0x7f04007f, 0x7f040080, 0x7f040081, 0x7f040082,
            0x7f040083, 0x7f040084, 0x7f040085, 0x7f040086,
            0x7f040087, 0x7f040089, 0x7f040092, 0x7f040098,
            0x7f040099, 0x7f04009a, 0x7f0400a1, 0x7f0400a3,
            0x7f0400a6, 0x7f0400a7, 0x7f0400a8, 0x7f0400a9,
            0x7f0400aa, 0x7f0400c9, 0x7f0400d1, 0x7f0400f0,
            0x7f0400f1, 0x7f0400f4, 0x7f0400f5, 0x7f0400f6,
            0x7f0400f7, 0x7f0400f8, 0x7f0400f9, 0x7f0400fa,
            0x7f040147, 0x7f040148, 0x7f040149, 0x7f04014a,
            0x7f04014c, 0x7f040152, 0x7f040153, 0x7f040154,
            0x7f040155, 0x7f04015a, 0x7f04015b, 0x7f04015c,
            0x7f04015d, 0x7f040168, 0x7f040169, 0x7f04017f,
            0x7f040182, 0x7f040183, 0x7f040184, 0x7f040185,
            0x7f040186, 0x7f040187, 0x7f040188, 0x7f040189,
            0x7f04018a, 0x7f04018b, 0x7f0401a0, 0x7f0401a1,
            0x7f0401a2, 0x7f0401a3, 0x7f0401b2, 0x7f0401b4,
            0x7f0401b5, 0x7f0401b6, 0x7f0401b7, 0x7f0401b8,
            0x7f0401b9, 0x7f0401ba, 0x7f0401bb, 0x7f0401bc,
            0x7f0401bd
    };
    public static final int[] attrSetP = {
            0x7f040028
    };
    public static final int[] attrSetQ = {
            0x10100d4, 0x7f040095, 0x7f040096, 0x7f04009d,
            0x7f0400c6, 0x7f04019e
    };
    public static final int[] attrSetR = {
            0x10101a5, 0x101031f, 0x7f040029
    };
    public static final int[] attrSetS = {
            0x1010107, 0x7f040047, 0x7f040048
    };
    public static final int[] attrSetT = {
            0x7f0400d7, 0x7f040175
    };
    public static final int[] attrSetU = {
            0x10100b3, 0x7f0400e0, 0x7f0400e1, 0x7f0400e2,
            0x7f0400e3, 0x7f0400e7, 0x7f0400e8
    };
    public static final int[] attrSetV = {
            0x7f040050, 0x7f040051, 0x7f040052, 0x7f040053,
            0x7f040054, 0x7f040055, 0x7f040056, 0x7f040057,
            0x7f040058, 0x7f040059, 0x7f04005a, 0x7f04005b,
            0x7f04005c, 0x7f04005d, 0x7f04005e, 0x7f04005f,
            0x7f040060, 0x7f040061, 0x7f040062, 0x7f040063,
            0x7f040064, 0x7f040065, 0x7f040066, 0x7f040067,
            0x7f040068, 0x7f040069, 0x7f04006a, 0x7f04006b,
            0x7f04006c, 0x7f04006d, 0x7f04006e, 0x7f04006f,
            0x7f040070, 0x7f040071, 0x7f040072, 0x7f040073,
            0x7f040074, 0x7f040075, 0x7f040076
    };
    public static final int[] attrSetW = {
            0x7f04002c, 0x7f04002d, 0x7f04003a, 0x7f04007e,
            0x7f0400a4, 0x7f0400c4, 0x7f040167, 0x7f04018d
    };
    public static final int[] attrSetX = {
            0x7f040026, 0x7f040027, 0x7f04009e, 0x7f04009f,
            0x7f0400a0, 0x7f0400b7, 0x7f0400b8, 0x7f0400d6,
            0x7f040101, 0x7f04015f, 0x7f040160, 0x7f040161
    };
    public static final int[] attrSetY = {
            0x7f0400df, 0x7f0400e4, 0x7f0400e5, 0x7f0400e6,
            0x7f0400e9, 0x7f0400ea, 0x7f0400eb, 0x7f0400ec,
            0x7f0400ed, 0x7f0400ee
    };
    public static final int[] attrSetZ = {
            0x7f0400bb, 0x7f0400bc, 0x7f0400bd, 0x7f0400be,
            0x7f0400bf, 0x7f0400c0
    };
    public static final int[] attrSetBigA = {
            0x1010532, 0x1010533, 0x101053f, 0x101056f,
            0x1010570, 0x7f0400b9, 0x7f0400c1, 0x7f0400c2,
            0x7f0400c3, 0x7f0401a8
    };
    public static final int[] attrSetBigB = {
            0x101019d, 0x101019e, 0x10101a1, 0x10101a2,
            0x10101a3, 0x10101a4, 0x1010201, 0x101020b,
            0x1010510, 0x1010511, 0x1010512, 0x1010513
    };
    public static final int[] attrSetBigC = {
            0x10101a5, 0x1010514
    };
    public static final int[] attrSetBigD = {
            0x10100af, 0x10100c4, 0x1010126, 0x1010127,
            0x1010128, 0x7f04009c, 0x7f0400a2, 0x7f040102,
            0x7f040162
    };
    public static final int[] attrSetBigE = {
            0x10100b3, 0x10100f4, 0x10100f5, 0x1010181
    };
    public static final int[] attrSetBigF = {
            0x10102ac, 0x10102ad
    };
    public static final int[] attrSetBigG = {
            0x7f040079, 0x7f0400cf, 0x7f0400d0
    };
    public static final int[] attrSetBigH = {
            0x7f04002b, 0x7f040035, 0x7f040049, 0x7f04004a,
            0x7f04004b, 0x7f04004c, 0x7f04004d, 0x7f04004e,
            0x7f04004f, 0x7f0400d9, 0x7f0400da, 0x7f0400db,
            0x7f0400dc, 0x7f0400fb, 0x7f0400fe, 0x7f0400ff,
            0x7f0401a9, 0x7f0401aa, 0x7f0401ab, 0x7f0401ac,
            0x7f0401ad, 0x7f0401ae, 0x7f0401af, 0x7f0401b0,
            0x7f0401b1, 0x7f0401be
    };
    public static final int[] attrSetBigI = {
            0x101000e, 0x10100d0, 0x1010194, 0x10101de,
            0x10101df, 0x10101e0
    };
    public static final int[] attrSetBigJ = {
            0x1010002, 0x101000e, 0x10100d0, 0x1010106,
            0x1010194, 0x10101de, 0x10101df, 0x10101e1,
            0x10101e2, 0x10101e3, 0x10101e4, 0x10101e5,
            0x101026f, 0x7f04000d, 0x7f04001f, 0x7f040020,
            0x7f04002a, 0x7f04008b, 0x7f0400cc, 0x7f0400cd,
            0x7f040141, 0x7f04015e, 0x7f0401a4
    };
    public static final int[] attrSetBigK = {
            0x10100ae, 0x101012c, 0x101012d, 0x101012e,
            0x101012f, 0x1010130, 0x1010131, 0x7f04014d,
            0x7f040176
    };
    /**
     * 0x7f04012d is absent from this run and sits alone in attrSetBigM.
     */
    public static final int[] attrSetBigL = {
            0x7f040104, 0x7f040105, 0x7f040106, 0x7f040107,
            0x7f040108, 0x7f040109, 0x7f04010a, 0x7f04010b,
            0x7f04010c, 0x7f04010d, 0x7f04010e, 0x7f04010f,
            0x7f040110, 0x7f040111, 0x7f040112, 0x7f040113,
            0x7f040114, 0x7f040115, 0x7f040116, 0x7f040117,
            0x7f040118, 0x7f040119, 0x7f04011a, 0x7f04011b,
            0x7f04011c, 0x7f04011d, 0x7f04011e, 0x7f04011f,
            0x7f040120, 0x7f040121, 0x7f040122, 0x7f040123,
            0x7f040124, 0x7f040125, 0x7f040126, 0x7f040127,
            0x7f040128, 0x7f040129, 0x7f04012a, 0x7f04012b,
            0x7f04012c, 0x7f04012e, 0x7f04012f, 0x7f040130,
            0x7f040131, 0x7f040132, 0x7f040133, 0x7f040134,
            0x7f040135, 0x7f040136, 0x7f040137, 0x7f040138,
            0x7f040139, 0x7f04013a, 0x7f04013b, 0x7f04013c,
            0x7f04013d
    };
    public static final int[] attrSetBigM = {
            0x7f04012d
    };
    public static final int[] attrSetBigN = {
            0x1010176, 0x10102c9, 0x7f040142
    };
    public static final int[] attrSetBigO = {
            0x7f04016d
    };
    public static final int[] attrSetBigP = {
            0x7f040143, 0x7f040146
    };
    public static final int[] attrSetBigQ = {
            0x10100c4, 0x10100f1, 0x7f0400ad, 0x7f0400ae,
            0x7f0400af, 0x7f0400b0, 0x7f0400b1, 0x7f0400de,
            0x7f040156, 0x7f040166, 0x7f04016c
    };
    public static final int[] attrSetBigR = {
            0x10100da, 0x101011f, 0x1010220, 0x1010264,
            0x7f04007a, 0x7f04008a, 0x7f040097, 0x7f0400c5,
            0x7f0400ce, 0x7f0400dd, 0x7f040150, 0x7f040151,
            0x7f040158, 0x7f040159, 0x7f040177, 0x7f04017c,
            0x7f0401b3
    };
    public static final int[] attrSetBigS = {
            0x7f040044, 0x7f040088, 0x7f040157
    };
    public static final int[] attrSetBigT = {
            0x10100b2, 0x1010176, 0x101017b, 0x1010262,
            0x7f04014b
    };
    /**
     * Same values in the same order as attrSetH.
     */
    public static final int[] attrSetBigU = {
            0x101011c, 0x1010194, 0x1010195, 0x1010196,
            0x101030c, 0x101030d
    };
    /**
     * Its one value also opens attrSetJ and ends attrSetI.
     */
    public static final int[] attrSetBigV = {
            0x1010199
    };
    public static final int[] attrSetBigW = {
            0x1010124, 0x1010125, 0x1010142, 0x7f040163,
            0x7f04016a, 0x7f04017d, 0x7f04017e, 0x7f040180,
            0x7f04018e, 0x7f04018f, 0x7f040190, 0x7f0401a5,
            0x7f0401a6, 0x7f0401a7
    };
    public static final int[] attrSetBigX = {
            0x1010095, 0x1010096, 0x1010097, 0x1010098,
            0x101009a, 0x101009b, 0x1010161, 0x1010162,
            0x1010163, 0x1010164, 0x10103ac, 0x7f0400ba,
            0x7f040181
    };
    public static final int[] attrSetBigY = {
            0x10100af, 0x1010140, 0x7f040041, 0x7f04007c,
            0x7f04007d, 0x7f04008c, 0x7f04008d, 0x7f04008e,
            0x7f04008f, 0x7f040090, 0x7f040091, 0x7f0400fc,
            0x7f0400fd, 0x7f040100, 0x7f04013e, 0x7f04013f,
            0x7f04014b, 0x7f040178, 0x7f040179, 0x7f04017a,
            0x7f040196, 0x7f040197, 0x7f040198, 0x7f040199,
            0x7f04019a, 0x7f04019b, 0x7f04019c, 0x7f04019d,
            0x7f04019e
    };
    public static final int[] attrSetBigZ = {
            0x1010000, 0x10100da, 0x7f040144, 0x7f040145,
            0x7f04018c
    };
    public static final int[] attrSetA0 = {
            0x10100d4, 0x7f040038, 0x7f040039
    };
    public static final int[] attrSetB0 = {
            0x10100d0, 0x10100f2, 0x10100f3
    };
    public static final int[] attrSetC0 = {
            0x7f04016e, 0x7f04016f, 0x7f040170, 0x7f040171,
            0x7f040172, 0x7f040173, 0x7f040174
    };
    public static final int[] attrSetD0 = {
            0x7f0400b2, 0x7f0400b3, 0x7f0400b4
    };
}

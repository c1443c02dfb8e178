/*
 * Defines the fixed set of 32-bit result codes the library reports, one enum constant per code,
 * and turns each code into a Chinese message for users. Each constant passes its integer to the
 * constructor, which stores it in value. value() reads that number back, and toString switches on
 * the number, not on the constant, to pick the message. The static ErrorCode method goes the other
 * way and collapses an arbitrary long status into one of three constants. The numbers fall into
 * ranges that follow the block headers: 0x0A000xxx common, 0x0A001xxx Windows, 0x0A0020xx and
 * 0x0A005xxx server, 0x0A0021xx and 0x0A007xxx client, 0x0A003xxx application interface,
 * 0x0A004000 thread synchronization, and 0x0A006xxx client computation.
 */
package com.melvinix.securecore.bean;

import com.melvinix.securecore.utils.ResultCodeUtils;

/**
 * The integer in each constructor call is the only link between a constant and its text in
 * toString. The compiler does not check that these integers differ, so two constants sharing a
 * number would print the same message. A number with no case prints the default unknown-code text.
 */
public enum ResultCode {
    /************************************************************************/
    /*                              --公共--                                */
    /************************************************************************/
    //---成功
    SAR_OK(0x00000000),
    //---失败
    SAR_FAIL(0x0A000001),
    //---未知错误
    SAR_UNKNOWNERR(0x0A000002),
    //--不支持的类型
    SAR_NOTSUPPORTYETERR(0x0A000003),
    //---文件错误
    SAR_FILEERR(0x0A000004),
    //---对象句柄不存在
    SAR_INVALIDHANDLEERR(0x0A000005),
    //---输入、请求中的参数错误
    SAR_INVALIDPARAMERR(0x0A000006),
    //---读文件错误
    SAR_READFILEERR(0x0A000007),
    //---写文件错误
    SAR_WRITEFILEERR(0x0A000008),
    //---名称长度不合法
    SAR_NAMELENERR(0x0A000009),
    //---密钥用法错误
    SAR_KEYUSAGEERR(0x0A00000A),
    //---模数长度错误
    SAR_MODULUSLENERR(0x0A00000B),
    //---未初始化
    SAR_NOTINITIALIZEERR(0x0A00000C),
    //---对象错误，参数为空
    SAR_OBJERR(0x0A00000D),
    //---内存分配错误
    SAR_MEMORYERR(0x0A00000E),
    //---超时
    SAR_TIMEOUTERR(0x0A00000F),
    //---输入数据长度错误
    SAR_INDATALENERR(0x0A000010),
    //---输入数据错误
    SAR_INDATAERR(0x0A000011),
    //---生成随机数错误
    SAR_GENRANDERR(0x0A000012),
    //---HASH对象错误
    SAR_HASHOBJERR(0x0A000013),
    //---HASH错误
    SAR_HASHERR(0x0A000014),
    //---RSA密钥生成错误
    SAR_GENRSAKEYERR(0x0A000015),
    //---RSA模数长度错误
    SAR_RSAMODULUSLENERR(0x0A000016),
    //---导入公钥错误
    SAR_CSPIMPORTPUBKEYERR(0x0A000017),
    //---RSA加密错误
    SAR_RSAENCERR(0x0A000018),
    //---RSA解密错误
    SAR_RSADECERR(0x0A000019),
    //---HASH结果不一致
    SAR_HASHNOTEQUALERR(0x0A00001A),
    //---密钥不存在
    SAR_KEYNOTFOUNDERR(0x0A00001B),
    //---证书不存在
    SAR_CERTNOTFOUNDERR(0x0A00001C),
    //---未导出
    SAR_NOTEXPORTERR(0x0A00001D),
    //---解密填充部分时错误
    SAR_DECRYPTPADERR(0x0A00001E),
    //---MAC长度错误
    SAR_MACLENERR(0x0A00001F),
    //---缓冲区长度不足
    SAR_BUFFERTOOSMALL(0x0A000020),
    //---密钥信息类型错误
    SAR_KEYINFOTYPEERR(0x0A000021),
    //---非事件错误
    SAR_NOTEVENTERR(0x0A000022),
    //---设备已经移除
    SAR_DEVICEREMOVEDERR(0x0A000023),
    //---PIN码错误
    SAR_PININCORRECT(0x0A000024),
    //---PIN码被锁死
    SAR_PINLOCKED(0x0A000025),
    //---PIN码非法
    SAR_PININVALID(0x0A000026),
    //---PIN码长度错误
    SAR_PINLENRANGE(0x0A000027),
    //---用户已经登录
    SAR_USERALREADYLOGGEDIN(0x0A000028),
    //---用户尚未初始化
    SAR_USERPINNOTINITIALIZED(0x0A000029),
    //---用户类型非法
    SAR_USERTYPEINVALID(0x0A00002A),
    //---应用名称不合法
    SAR_APPLICATIONNAMEINVALID(0x0A00002B),
    //---应用已经存在
    SAR_APPLICATIONEXISTS(0x0A00002C),
    //---用户尚未登录
    SAR_USERNOTLOGGEDIN(0x0A00002D),
    //---应用不存在
    SAR_APPLICATIONNOTEXISTS(0x0A00002E),
    //---文件已经存在
    SAR_FILEALREADYEXISTS(0x0A00002F),
    //---空间不足
    SAR_NOROOM(0x0A000030),
    //---文件不存在
    SAR_FILENOTEXISTS(0x0A000031),
    //---容器数目达到上限
    SAR_REACHMAXCONTAINERCOUNT(0x0A000032),
    /************************************************************************/
    /*                              --Windows--                                */
    /************************************************************************/
    //---设备不存在
    SAR_DEVICENOTEXIST(0x0A001001),
    //---容器不存在
    SAR_CONTAINERNOTEXIST(0x0A001004),
    //---容器已经存在
    SAR_CONTAINERALREADYEXIST(0x0A001005),
    //---PIN码错误
    SAR_PINERR(0x0A001006),
    //---用户退出
    SAR_USERCANCELERR(0x0A001007),
    //---应用已经打开
    SAR_APPLICATIONALREADYOPENED(0x0A001008),
    //---容器已经打开
    SAR_CONTAINERALREADYOPENED(0x0A001009),
    //---加密失败
    SAR_ENCRYPTERR(0x0A00100A),
    //---加密填充失败
    SAR_ENCRYPTPADERR(0x0A00100B),
    //---解密失败
    SAR_DECRYPTERR(0x0A00100C),
    //---解析内容失败
    SAR_PARSEERR(0x0A00100D),
    //---根密钥生成计算失败
    SAR_GENROOTERR(0x0A00100E),
    //---计算失败
    SAR_COMPUTEERR(0x0A00100F),
    //---获取硬件信息失败
    SAR_HARDWAREERR(0x0A001010),
    //---本地数据密钥错误
    SAR_DATAKEYERR(0x0A001011),
    //---第三方应用尚未认证
    SAR_NOTAUTHORIZED(0x0A001012),
    //---不支持的算法
    SAR_NOTSUPPORTALG(0x0A001013),
    //---请求的操作与容器类型不一致
    SAR_CONTAINERTYPEERR(0x0A001014),
    //---密钥对已经存在
    SAR_KEYALREADYEXISTS(0x0A001015),
    //---对象已经关闭
    SAR_ALREADYCLOSED(0x0A001016),
    //---打开的密码对象数量已经达到允许的最大值
    SAR_MAXOPENEDCIPHEROBJCOUNT(0x0A001017),
    /************************************************************************/
    /*                              --服务器端--                                 */
    /************************************************************************/
    //---与服务器端通信出错
    SAR_SERVERCOMMERR(0x0A002000),
    //---客户端请求中参数错误
    SAR_SERVERPARAMMISSING(0x0A002001),
    //---服务器端发生内部错误
    SAR_SERVERFAILEDSPECIFIED(0x0A002002),
    //---客户端所请求对象不存在
    SAR_SERVERITEMNOTFOUND(0x0A002003),
    //---服务器端不能提供更多服务
    SAR_SERVERNOMORESERVICE(0x0A002004),
    //---客户端未登录或未认证
    SAR_SERVERNOLOGINAUTH(0x0A002005),
    //---服务器端数据库错误
    SAR_SERVERDBERROR(0x0A002006),
    //---客户端请求的版本号错误
    SAR_SERVERVERSIONERROR(0x0A002008),
    //---客户端请求的操作码错误
    SAR_SERVEROPCODEERROR(0x0A002009),
    //---服务器端未知错误
    SAR_SERVERUNKNOWNERROR(0x0A00200A),

    /************************************************************************/
    /*                             --客户端--                          */
    /************************************************************************/
    //---创建SOCKET失败，无法连接服务器端
    SAR_SERVERCREATESOCKETERR(0x0A002101),
    //---连接服务器端失败
    SAR_SERVERCONNECTERR(0x0A002102),
    //---向服务器端发送数据失败
    SAR_SERVERSENDERR(0x0A002103),
    //---从服务器端收取数据失败
    SAR_SERVERRECVERR(0x0A002104),
    //---释放与服务器端的连接失败
    SAR_SERVERRELEASESOCKETERR(0x0A002105),
    //---可选择的服务器端列表为空
    SAR_SERVERLISTEMPTY(0x0A002106),
    //---无法连接到可用的服务器端
    SAR_SERVERNOTAVAILABLE(0x0A002107),
    //---生成请求消息失败
    SAR_SERVERMAKEREQUESTERR(0x0A002108),
    //---解析服务器应答消息失败
    SAR_SERVERPARSERESPONSEERR(0x0A002109),

    /************************************************************************/
    /*                              --应用接口报错--                                */
    /************************************************************************/
    SAR_KEYBACKUPDATAERR(0x0A003001),
    /**
     * No inline comment names this code. Its text, saying the root key already exists, is set only
     * in the 0x0A003002 case of toString, so that case is where to change what users see.
     */
    SAR_ROOTKEYALREADYEXIST(0x0A003002),
    /**
     * Its message, saying the root key has no backup, likewise comes only from the 0x0A003003 case
     * in toString.
     */
    SAR_ROOTKEYBACKUPNONEXIST(0x0A003003),

    //---多线程同步错误
    SAR_THREADSYNCHRONIZEERR(0x0A004000),
    /************************************************************************/
    /*                              --服务器端--                                 */
    /************************************************************************/

    SAR_SERVER_INVALIDPARAMERR(0x0A005001),
    /**
     * Codes in this run rise by one in hex from 0x0A005001. toString reports each one as a failure
     * on the cooperating side (协作端).
     */
    SAR_SERVER_NO_RECORD(0x0A005002),
    SAR_SERVER_ENCRYPT_ERR(0x0A005003),
    SAR_SERVER_GEN_RANDOM(0x0A005004),
    SAR_SERVER_HASH_ERR(0x0A005005),
    SAR_SERVER_BASE64_ERR(0x0A005006),
    SAR_SERVER_DECRYPT_ERR(0x0A005007),
    SAR_SERVER_PININCORRECT(0x0A005008),
    /**
     * The matching message says the server-side PIN_ID has reached its maximum. Nothing in this
     * enum counts or limits PIN_IDs itself.
     */
    SAR_SERVER_MAX_PINID(0x0A005009),

    /**
     * The literals are hex, so 0x0A005010 is 16 above 0x0A005000, not 10. The values 0x0A00500A to
     * 0x0A00500F have no constant, and toString sends them to the default message.
     */
    SAR_SERVER_GENKEY_ERR(0x0A005010),
    SAR_SERVER_SIGN_ERR(0x0A005011),
    SAR_SERVER_PKISERVER_ERR(0x0A005012),
    SAR_SERVER_DB_ERR(0x0A005013),
    /**
     * Server-side counterpart of SAR_UNKNOWNERR and SAR_SERVERUNKNOWNERROR. The three carry
     * different numbers and different messages, so a caller must compare against the one actually
     * returned.
     */
    SAR_SERVER_UNKNOWNERR(0x0A005014),
    SAR_SERVER_VERIFY_RR(0x0A005015),


    //--密钥生成错误
    SAR_GENKEYERR(0x0A006001),
    //--SM2计算失败
    SAR_SM2_COMPUTEERR(0x0A006002),
    //--最大尝试次数
    SAR_MAX_TIME(0x0A006003),
    //--验证签名错误
    SAR_VERIFY_SIGN(0x0A006004),
    //--客户端运算错误
    SAR_CLIENT_ERR(0x0A006005),
    //--设备已root
    SAR_ROOT_ERR(0x0A006006),
    //--导入密钥数据失败
    SAR_IMPORTKEY_ERR(0x0A006007),
    //--RSA签名失败
    SAR_RSASIGN_ERR(0x0A006008),


    /************************************************************************/
    /*                              --客户端--                                 */
    /************************************************************************/

    SAR_CLIENT_DNS_ERR(0x0A007001),

    /**
     * This is the last constant. The comma before the semicolon is legal Java. A new constant goes
     * before that semicolon and needs its own case in toString to get a specific message.
     */
    SAR_CLIENT_NOINTERNET_ERR(0x0A007002),;

    /**
     * Set once per constant by the constructor from the literal in its declaration. It is public,
     * so callers can read it directly as well as through value().
     */
    public int value = 0;
    private String TAG = "ResultCode";

    /**
     * Enum constructors are implicitly private. This one runs once for each constant when the enum
     * class is initialized, and it stores the code that value() and toString later read.
     */
    private ResultCode(int value) {
        this.value = value;
    }

    /**
     * @Description: 返回码
     */
    public final int value() {
        // Returns the number exactly as written in the constant's declaration. For example,
        // SAR_PINLOCKED.value() is 0x0A000025, which is 167772197 in decimal.
        return this.value;
    }

    /**
     * @Description: 转换码为错误提示信息
     */
    @Override
    public final String toString() {
        ResultCodeUtils utils = new ResultCodeUtils();
        // Every branch of the switch below, default included, assigns msg, so this starting value
        // is never what the method returns.
        String msg = "";
        // The switch is on the integer rather than on this, so the mapping is by number. For
        // example, SAR_PINLOCKED has value 0x0A000025, lands on that case and gets the PIN-locked
        // message.
        switch (this.value()) {
            /************************************************************************/
            /*                              --公共--                                */
            /************************************************************************/
            case 0x00000000:
                // Zero belongs only to SAR_OK. Every other constant has a nonzero value, so
                // comparing value() with 0 separates success from all failures.
                msg = "成功";
                break;
            case 0x0A000001:
                msg = "失败";
                break;
            case 0x0A000002:
                // Generic unknown error in the common block. The server blocks have their own
                // unknown codes, 0x0A00200A and 0x0A005014, each with a separate number and text.
                msg = "未知错误";
                break;
            /**不支持的类型*/
            case 0x0A000003:
                msg = "不支持的类型";
                break;
            case 0x0A000004:
                msg = "文件错误";
                break;
            case 0x0A000005:
                msg = "对象句柄不存在";
                break;
            case 0x0A000006:
                msg = "输入、请求中的参数错误";
                break;
            case 0x0A000007:
                msg = "读文件错误";
                break;
            case 0x0A000008:
                msg = "写文件错误";
                break;
            case 0x0A000009:
                msg = "名称长度不合法";
                break;
            case 0x0A00000A:
                msg = "密钥用法错误";
                break;
            case 0x0A00000B:
                msg = "模数长度错误";
                break;
            case 0x0A00000C:
                msg = "未初始化";
                break;
            case 0x0A00000D:
                msg = "对象错误，参数为空";
                break;
            case 0x0A00000E:
                msg = "内存分配错误";
                break;
            case 0x0A00000F:
                msg = "超时";
                break;
            case 0x0A000010:
                msg = "输入数据长度错误";
                break;
            case 0x0A000011:
                msg = "输入数据错误";
                break;
            case 0x0A000012:
                msg = "生成随机数错误";
                break;
            case 0x0A000013:
                msg = "HASH对象错误";
                break;
            case 0x0A000014:
                msg = "HASH错误";
                break;
            case 0x0A000015:
                msg = "RSA密钥生成错误";
                break;
            case 0x0A000016:
                msg = "RSA模数长度错误";
                break;
            case 0x0A000017:
                msg = "导入公钥错误";
                break;
            case 0x0A000018:
                msg = "RSA加密错误";
                break;
            case 0x0A000019:
                msg = "RSA解密错误";
                break;
            case 0x0A00001A:
                msg = "HASH结果不一致";
                break;
            case 0x0A00001B:
                msg = "密钥不存在";
                break;
            /**证书不存在*/
            case 0x0A00001C:
                msg = "证书不存在";
                break;
            case 0x0A00001D:
                msg = "未导出";
                break;
            case 0x0A00001E:
                msg = "解密填充部分时错误";
                break;
            case 0x0A00001F:
                msg = "MAC长度错误";
                break;
            case 0x0A000020:
                msg = "缓冲区长度不足";
                break;
            case 0x0A000021:
                msg = "密钥信息类型错误";
                break;
            case 0x0A000022:
                msg = "非事件错误";
                break;
            case 0x0A000023:
                msg = "设备已经移除";
                break;
            //---PIN码错误
            case 0x0A000024:
                msg = "协作端PIN码错误";
                break;
            case 0x0A000025:
                msg = "PIN码已经锁定";
                break;
            case 0x0A000026:
                msg = "PIN码非法";
                break;
            case 0x0A000027:
                msg = "PIN码长度范围错误";
                break;
            case 0x0A000028:
                msg = "用户已经登录";
                break;
            case 0x0A000029:
                msg = "尚未初始化用户PIN码";
                break;
            case 0x0A00002A:
                msg = "用户类型不合法";
                break;
            case 0x0A00002B:
                msg = "应用名称不合法";
                break;
            case 0x0A00002C:
                msg = "应用已经存在";
                break;
            case 0x0A00002D:
                msg = "用户尚未登录";
                break;
            case 0x0A00002E:
                msg = "应用不存在";
                break;
            case 0x0A00002F:
                msg = "文件已经存在";
                break;
            case 0x0A000030:
                msg = "空间不足";
                break;
            case 0x0A000031:
                msg = "文件不存在";
                break;
            case 0x0A000032:
                // This is the last common code. The next assigned number is 0x0A001001, so any
                // value in between falls to the default message.
                msg = "容器数目达到上限";
                break;
            /************************************************************************/
            /*                              --Windows--                                */
            /************************************************************************/

            case 0x0A001001:
                msg = "设备不存在";
                break;
            // 0x0A001002 and 0x0A001003 have neither a constant nor a case, so they also end up at
            // the default message.
            case 0x0A001004:
                msg = "容器不存在";
                break;
            //---容器已经存在
            case 0x0A001005:
                msg = "容器已经存在";
                break;
            case 0x0A001006:
                // SAR_PINERR in the Windows block has its own number and a plain PIN-error text.
                // It is separate from SAR_PININCORRECT at 0x0A000024, whose text names the
                // cooperating side.
                msg = "PIN码错误";
                break;
            //---用户退出
            case 0x0A001007:
                msg = "用户退出";
                break;
            //---应用已经打开
            case 0x0A001008:
                msg = "应用已经打开";
                break;
            //---容器已经打开
            case 0x0A001009:
                msg = "容器已经打开";
                break;
            //---加密失败
            case 0x0A00100A:
                msg = "加密失败";
                break;
            //---加密填充失败
            case 0x0A00100B:
                msg = "加密填充失败";
                break;
            //---解密失败
            case 0x0A00100C:
                msg = "解密失败";
                break;
            //---解析内容失败
            case 0x0A00100D:
                msg = "解析内容失败";
                break;
            //---根密钥生成计算失败
            case 0x0A00100E:
                msg = "根密钥生成计算失败";
                break;
            //---计算失败
            case 0x0A00100F:
                msg = "计算失败";
                break;
            //---获取硬件信息失败
            case 0x0A001010:
                msg = "获取硬件信息失败";
                break;
            //---本地数据密钥错误
            case 0x0A001011:
                msg = "本地数据密钥错误";
                break;
            //---第三方应用尚未认证
            case 0x0A001012:
                msg = "第三方应用尚未认证";
                break;
            //---不支持的算法
            case 0x0A001013:
                msg = "不支持的算法";
                break;
            //---请求的操作与容器类型不一致
            case 0x0A001014:
                msg = "请求的操作与容器类型不一致";
                break;
            //---密钥对已经存在
            case 0x0A001015:
                msg = "密钥对已经存在";
                break;
            //---对象已经关闭
            case 0x0A001016:
                msg = "对象已经关闭";
                break;
            //---打开的密码对象数量已经达到允许的最大值
            case 0x0A001017:
                // This is the last Windows code. The server block starts at 0x0A002000.
                msg = "打开的密码对象数量已经达到允许的最大值";
                break;

            /************************************************************************/
            /*                            --服务器端--                                 */
            /************************************************************************/

            /**与协作端通信出错*/
            case 0x0A002000:
                msg = "与协作端通信出错";
                break;
            //---客户端请求中参数错误
            case 0x0A002001:
                msg = "客户端请求中参数错误";
                break;
            //---服务器端发生内部错误
            case 0x0A002002:
                msg = "协作端发生内部错误";
                break;
            //---客户端所请求对象不存在
            case 0x0A002003:
                msg = "客户端所请求对象不存在";
                break;
            //---服务器端不能提供更多服务
            case 0x0A002004:
                msg = "协作端不能提供更多服务";
                break;
            //---客户端未登录或未认证
            case 0x0A002005:
                msg = "客户端未登录或未认证";
                break;
            //---服务器端数据库错误
            case 0x0A002006:
                msg = "协作端数据库错误";
                break;
            //---客户端请求的版本号错误
            case 0x0A002008:
                // 0x0A002007 has no constant or case, so the server codes jump from 0x0A002006 to
                // 0x0A002008.
                msg = "客户端请求的版本号错误";
                break;
            //---客户端请求的操作码错误
            case 0x0A002009:
                msg = "客户端请求的操作码错误";
                break;
            //---服务器端未知错误
            case 0x0A00200A:
                msg = "协作端未知错误";
                break;
            /************************************************************************/
            /*                             --客户端--                          */
            /************************************************************************/

            //---创建SOCKET失败，无法连接服务器端
            case 0x0A002101:
                // Client connection codes start at 0x0A002101, right after the server block that
                // ends at 0x0A00200A. Most of their messages refer to the cooperating side rather
                // than a server.
                msg = "创建SOCKET失败，无法连接协作端";
                break;
            //---连接服务器端失败
            case 0x0A002102:
                msg = "连接协作端失败";
                break;
            //---向服务器端发送数据失败
            case 0x0A002103:
                msg = "向协作端发送数据失败";
                break;
            //---从服务器端收取数据失败
            case 0x0A002104:
                msg = "从协作端收取数据失败";
                break;
            //---释放与服务器端的连接失败
            case 0x0A002105:
                msg = "释放与协作端的连接失败";
                break;
            //---可选择的服务器端列表为空
            case 0x0A002106:
                msg = "可选择的协作端列表为空";
                break;
            //---无法连接到可用的服务器端
            case 0x0A002107:
                msg = "无法连接到可用的协作端";
                break;
            //---生成请求消息失败
            case 0x0A002108:
                msg = "生成请求消息失败";
                break;
            //---解析服务器应答消息失败
            case 0x0A002109:
                msg = "解析协作端响应消息失败";
                break;
            /************************************************************************/
            /*                              --应用接口报错--                                */
            /************************************************************************/
            case 0x0A003001:
                // The three application-interface codes are the only ones in the 0x0A003xxx range.
                // Their constants have no inline comments, so these strings are their only
                // description.
                msg = "备份的密钥数据错误";
                break;
            case 0x0A003002:
                msg = "根密钥已经存在";
                break;
            case 0x0A003003:
                msg = "根密钥没有备份";
                break;
            /************************************************************************/
            /*                              --多线程同步--                                    */
            /************************************************************************/
            //---多线程同步错误
            case 0x0A004000:
                // 0x0A004000 is the only code in its range. It is reported as a
                // thread-synchronization error.
                msg = "线程同步发生错误";
                break;
            /************************************************************************/
            /*                              --服务器端--                                   */
            /************************************************************************/
            case 0x0A005001:
                msg = "协作端参数错误";
                break;
            case 0x0A005002:
                msg = "协作端找不到对应记录";
                break;
            case 0x0A005003:
                msg = "协作端加密失败";
                break;
            case 0x0A005004:
                msg = "协作端随机数生成失败";
                break;
            case 0x0A005005:
                msg = "协作端哈希失败";
                break;
            case 0x0A005006:
                msg = "协作端Base64编码失败";
                break;
            case 0x0A005007:
                msg = "协作端解密失败";
                break;
            case 0x0A005008:
                msg = "协作端Pin码校验失败";
                break;
            case 0x0A005009:
                msg = "协作端PIN_ID已到最大值";
                break;

            case 0x0A005010:
                msg = "协作端生成密钥失败";
                break;
            // 0x0A005011 has no statement of its own and falls through to the next case.
            // SAR_SERVER_SIGN_ERR and SAR_SERVER_PKISERVER_ERR therefore return the same
            // signing-failure text, and only value() tells them apart.
            case 0x0A005011:
            case 0x0A005012:
                msg = "协作端签名失败";
                break;
            case 0x0A005013:
                msg = "协作端密码机运算错误";
                break;
            case 0x0A005014:
                msg = "协作端其它未知错误";
                break;
            case 0x0A005015:
                msg = "协作端验证签名错误";
                break;
            /************************************************************************/
            /*                              --客户端计算--                                   */
            /************************************************************************/
            //---密钥生成错误
            case 0x0A006001:
                // Client-side computation codes occupy 0x0A006001 to 0x0A006008. They are distinct
                // from the 0x0A0021xx client connection codes.
                msg = "密钥生成错误";
                break;
            //---SM2计算失败
            case 0x0A006002:
                msg = "SM2计算失败";
                break;
            //---最大尝试次数
            case 0x0A006003:
                msg = "最大尝试次数";
                break;
            //---验证签名错误
            case 0x0A006004:
                msg = "SM2验证失败";
                break;
            case 0x0A006005:
                msg = "客户端运算错误";
                break;
            case 0x0A006006:
                msg = "设备已root";
                break;
            case 0x0A006007:
                msg = "导入密钥数据失败";
                break;
            //---RSA签名失败
            case 0x0A006008:
                msg = "验签失败，请重试";
                break;
            // The two client network codes, DNS resolution failure and no network, follow the
            // computation cases without a header of their own.
            case 0x0A007001:
                msg = "域名解析失败";
                break;
            case 0x0A007002:
                msg = "网络未连接";
                break;
            // Any code without a case lands here.
            default:
                // Every constant declared above has a matching case. This text can therefore
                // appear only after a constant is added without one.
                msg = "未知错误码";
                break;

        }
        return msg;
    }


    /**
     * Maps a raw numeric status to one of three constants by range alone. Zero gives SAR_OK, any
     * other value below 20000 gives SAR_SERVER_INVALIDPARAMERR, and 20000 or more gives
     * SAR_COMPUTEERR. For example, 15000 and -1 both give the parameter error, while 20000 gives
     * the compute error. The input is never matched against the constants' values, so passing
     * 0x0A000025 (167772197) yields SAR_COMPUTEERR, not SAR_PINLOCKED.
     */
    public static ResultCode ErrorCode(long errorCode) {
        ResultCode ret = ResultCode.SAR_COMPUTEERR;

        try {
            // Zero is tested first because it would otherwise satisfy the below-20000 test and
            // become a parameter error.
            if (errorCode == 0) {
                ret = ResultCode.SAR_OK;
            } else if (errorCode < 20000) {
                // Reached for every nonzero value under 20000, negative values included.
                ret = ResultCode.SAR_SERVER_INVALIDPARAMERR;
            } else {
                ret = ResultCode.SAR_COMPUTEERR;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = ResultCode.SAR_COMPUTEERR;
        }
        return ret;
    }


}

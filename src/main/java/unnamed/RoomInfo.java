package unnamed;

/**
 * 房间信息Vo  *
 */
public final class RoomInfo
{

    public int roomId; //id
    public int tableNum; //房间内桌子序号
    public int seat;
    /**
     * Starts as an empty string rather than null.
     */
    public String name = ""; //名字
    public boolean ready; //人员准备状态
}

/*
 * Draws the configured tap points over the game screen and lets one of them be edited. load
 * supplies the list and an optional selected entry; setClick, moveClick, stopDragging and
 * clearClick change that selection and redraw; findClick maps a touch to the topmost entry; save
 * writes the list as JSON to SharedPreferences. Button images are decoded from resources, cached
 * in an LruCache keyed by resource id, and drawn at a third of their pixel size, smaller when the
 * game is under 1080 px tall. Entries at (0,0) count as unplaced and are neither drawn nor hit,
 * and every entry shows the same label taken from mKey.
 */
package kent.game.assistant.service.float_window;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.LruCache;
import android.view.View;

import com.google.gson.Gson;

import java.util.List;

import kent.game.assistant.Key;
import kent.game.assistant.R;
import kent.game.assistant.Utility;

/**
 * 对游戏画面进行画图的View，将配置好的连点绘制上去
 */
public class ContinuteClickMappingView extends View {

    /**
     * 普通状态背景的资源ID
     */
    public static final int[] RESID_CLOTHING_BACKGROUND_NORMAL = {
            R.drawable.btn_clothing_1_normal,
            R.drawable.btn_clothing_2_normal,
            R.drawable.btn_clothing_3_normal,
            R.drawable.btn_clothing_4_normal,
            R.drawable.btn_clothing_5_normal,
            R.drawable.btn_clothing_6_normal,
            R.drawable.btn_clothing_7_normal
    };

    /**
     * 选择状态背景的资源ID
     */
    public static final int[] RESID_CLOTHING_BACKGROUND_SELECT = {
            R.drawable.btn_clothing_1_press,
            R.drawable.btn_clothing_2_press,
            R.drawable.btn_clothing_3_press,
            R.drawable.btn_clothing_4_press,
            R.drawable.btn_clothing_5_press,
            R.drawable.btn_clothing_6_press,
            R.drawable.btn_clothing_7_press
    };

    /**
     * 空闲状态背景的资源ID
     */
    public static final int[] RESID_CLOTHING_BACKGROUND_NULL = {
            R.drawable.btn_clothing_1_null,
            R.drawable.btn_clothing_2_null,
            R.drawable.btn_clothing_3_null,
            R.drawable.btn_clothing_4_null,
            R.drawable.btn_clothing_5_null,
            R.drawable.btn_clothing_6_null,
            R.drawable.btn_clothing_7_null
    };

    /**
     * 触摸误差（触摸点与连点的x、y坐标差值误差）
     */
    private int touchToleranceRange = 100;

    /**
     * 整个游戏的分辨率
     */
    private Point mSize;
    /**
     * Resources对象，用于从资源文件中读取图片
     */
    private Resources mResources;
    /**
     * Bitmap cache keyed by the resource id as a decimal string; both its capacity and each
     * entry's size are counted in kilobytes.
     */
    private LruCache<String, Bitmap> mMemoryCache;
    /**
     * 按钮外观设计图大小
     */
    private int mBitmapWidth, mBitmapHeight, mHalfBitmapWidth, mHalfBitmapHeight;
    /**
     * 连点列表
     */
    private List<WZRYBean.ClothingClick> mClickList;
    /**
     * 正在编辑的连点
     */
    private WZRYBean.ClothingClick mClick;
    /**
     * 钥码
     */
    private byte mKey;
    // 用于绘制连点移动时活动框的画笔
    private Paint mPaintBorderHover;
    // 绘制连点按钮背景的画笔
    private Paint mPaintBackground;

    public ContinuteClickMappingView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        // 获取游戏分辨率
        mSize = new Point();
        Utility.getSize(mSize);

        // 取得Resources对象用于从资源文件中读取图片文件
        mResources = getResources();

        // 设置图片内存缓存（超过图片时自动清除最早显示的图片占用的内存）
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // 最大的缓存容量为最大内存的八分之一
        final int cacheSize = maxMemory / 8;
        // Example: a 256 MB heap gives 262144 KB, so the cache holds up to 32768 KB of decoded
        // images before the least recently used one is evicted.
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Measured in KB to match the capacity unit; a bitmap under 1 KB counts as 0.
                return bitmap.getByteCount() / 1024;
            }
        };

        // 初始化画笔
        mPaintBorderHover = new Paint();
        mPaintBorderHover.setAntiAlias(true);
        mPaintBorderHover.setColor(Color.argb(127, 50, 255, 228));
        mPaintBorderHover.setStyle(Paint.Style.STROKE);
        mPaintBorderHover.setStrokeWidth(3);

        mPaintBackground = new Paint();
        mPaintBackground.setAntiAlias(true);
        mPaintBackground.setColor(Color.argb(127, 0, 0, 0));

        // 预加载按钮的设计图
        for (int id : RESID_CLOTHING_BACKGROUND_NORMAL) {
            // Preloading lets drawing find the normal and pressed images without decoding; the
            // idle-state images are not loaded here.
            getBitmap(id);
        }
        for (int id : RESID_CLOTHING_BACKGROUND_SELECT) {
            getBitmap(id);
        }

        // 按钮大小为设计图的三分之一，游戏分辨率高度低于1080时按比例缩小
        float scale;
        // Example: a 720 px tall game gives 1/3 × 720/1080 = 2/9, so a 300 px wide design image is
        // drawn 66 px wide; at 1080 px or taller it is drawn 100 px wide.
        if (mSize.y >= 1080) {
            scale = 1F / 3F;
        } else {
            scale = 1F / 3F * mSize.y / 1080F;
        }
        // Only the first normal image is measured; every button, whatever its image, is drawn at
        // this size.
        mBitmapWidth = (int) (scale * getBitmap(RESID_CLOTHING_BACKGROUND_NORMAL[0]).getWidth());
        mBitmapHeight = (int) (scale * getBitmap(RESID_CLOTHING_BACKGROUND_NORMAL[0]).getHeight());
        // Centring, clamping and hit testing all use the half sizes, and integer division drops an
        // odd pixel, so a 67 px button is drawn 66 px wide.
        mHalfBitmapWidth = mBitmapWidth / 2;
        mHalfBitmapHeight = mBitmapHeight / 2;
        // A touch counts as hitting a button up to one button height beyond each of its edges.
        touchToleranceRange = mBitmapHeight;
    }

    /**
     * 绘制图形
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mClickList != null) {
            // List order is drawing order, so later entries are painted over earlier ones;
            // findClick walks the list the other way to match.
            for (int i = 0; i < mClickList.size(); i++) {
                // 获取该连点数组中的一个连点
                WZRYBean.ClothingClick click = mClickList.get(i);
                // 坐标为(0, 0)的连点未被放置，不进行绘制
                if (click.x == 0 && click.y == 0) {
                    continue;
                }
                /*
                 * 判断该连点是否为正在编辑的连点
                 * 是，则调用专用于绘制定义中的连点的方法并传入连点数组序号
                 * 否，则调用专用于绘制显示，不可编辑的连点的方法
                 */
                if (mClick != null && mClick == click) {
                    // Both paths pass the list index, which picks the design image from the
                    // seven-entry arrays.
                    drawMovingClick(canvas, i);
                } else {
                    drawClick(canvas, click, i);
                }
            }
        }
    }

    /**
     * 设置一个连点为正在编辑的连点
     *
     * @param click 编辑连点
     */
    public void setClick(WZRYBean.ClothingClick click, boolean isMoving) {
        // click must not be null, because its dragging flag is set at once; that flag decides
        // whether onDraw adds guide lines.
        mClick = click;
        mClick.dragging = isMoving;
        invalidate();
    }

    /**
     * Requires a click set through setClick or load. Example: with a 1920 px wide game and
     * mHalfBitmapWidth 50, x = 1900 becomes 1869 and x = 10 becomes 50.
     */
    public void moveClick(int x, int y) {
        // 设置拖拽连点位置
        mClick.x = x;
        // 判断连点是否超出像素范围
        if (mClick.x - mHalfBitmapWidth < 0) {
            mClick.x = mHalfBitmapWidth;
        } else if (mClick.x + mHalfBitmapWidth >= mSize.x) {
            // The -1 puts the right edge on the last valid pixel column, mSize.x - 1.
            mClick.x = mSize.x - 1 - mHalfBitmapWidth;
        }
        // 设置连点位置
        mClick.y = y;
        if (mClick.y - mHalfBitmapHeight < 0) {
            // Vertical clamping mirrors the horizontal one, using the half height and the game
            // height.
            mClick.y = mHalfBitmapHeight;
        } else if (mClick.y + mHalfBitmapHeight >= mSize.y) {
            mClick.y = mSize.y - 1 - mHalfBitmapHeight;
        }
        invalidate();
    }

    /**
     * Ends the drag on the selected entry, if there is one, so onDraw stops drawing its guide
     * lines; the selection itself stays.
     */
    public void stopDragging() {
        if (mClick != null) {
            mClick.dragging = false;
        }
        invalidate();
    }

    /**
     * 取消正在编辑的连点
     */
    public void clearClick() {
        // Only the selection is dropped; the list and the positions already set stay as they are.
        mClick = null;
        invalidate();
    }

    /**
     * 查询图中符合触摸点触摸范围的连点（若多个则选择最上层）
     *
     * @param x 横坐标
     * @param y 纵坐标
     * @return 返回查询结果
     */
    public WZRYBean.ClothingClick findClick(int x, int y) {
        if (mClickList != null) {
            // Walking from the end finds the entry drawn last, which is the one on top.
            for (int i = mClickList.size() - 1; i >= 0; i--) {
                WZRYBean.ClothingClick click = mClickList.get(i);
                // Unplaced entries at (0,0) are never hit, just as they are never drawn.
                if (click.x == 0 && click.y == 0) {
                    continue;
                }
                // Example: a 100×100 button at (500, 500) with tolerance 100 matches x and y
                // strictly between 350 and 650.
                if (click.x - mHalfBitmapWidth - touchToleranceRange < x &&
                        click.y - mHalfBitmapHeight - touchToleranceRange < y &&
                        click.x + mHalfBitmapWidth + touchToleranceRange > x &&
                        click.y + mHalfBitmapHeight + touchToleranceRange > y) {
                    return click;
                }
            }
        }
        // Null when there is no list or no placed entry is in range.
        return null;
    }

    public void load(List<WZRYBean.ClothingClick> clickList, byte key, boolean display, int index) {
        // The view stays hidden while the list and selection are swapped and is shown again at the
        // end.
        setVisibility(INVISIBLE);
        invalidate();
        // The list is held by reference, so moveClick edits its entries in place and save
        // serialises those edits.
        mClickList = clickList;
        // A null list leaves the key and the selection unchanged.
        if (mClickList != null) {
            mKey = key;
            if (display) {
                // index must lie within the list; with an empty list the earlier selection, if
                // any, is kept.
                if (mClickList.size() > 0) {
                    setClick(mClickList.get(index), false);
                }
            } else {
                // With display false nothing is selected, so no entry gets the pressed image or
                // guide lines.
                clearClick();
            }
        }
        setVisibility(VISIBLE);
    }

    /**
     * 保存已编辑好的连点列表
     *
     * @param name 存储的键名
     * @return 内容是否有变化
     */
    public boolean save(String name) {
        Context context = getContext();
        // Gson对象用于将对象转换成JSON字符串存储
        Gson gson = new Gson();
        // SharedPreferences对象用于存取数据
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                context.getString(R.string.shared_preferences_setting),
                Context.MODE_PRIVATE);
        // The whole list, positions included, is serialised, so moving any entry changes the JSON.
        String json = gson.toJson(mClickList);
        // The stored value defaults to an empty string, which Gson output never equals, so the
        // first save under a name always writes.
        boolean changed = !json.equals(sharedPreferences.getString(name, ""));
        if (changed) {
            // 写入该连点列表的JSON字符串
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(name, json);
            // commit writes synchronously and returns only once the value is stored.
            editor.commit();
        }
        // 取消选择编辑连点
        mClick = null;

        return changed;
    }

    /**
     * 绘制连点
     *
     * @param canvas 画布
     * @param click  连点
     * @param index  连点数组序号
     */
    private void drawClick(Canvas canvas, WZRYBean.ClothingClick click, int index) {
        int x = click.x, y = click.y;
        Rect targetRect = new Rect();
        Bitmap bitmap;
        // The selected entry gets the pressed design and every other entry the normal one, both
        // chosen by list index.
        if (mClick == click) {
            // 选择状态
            bitmap = getBitmap(RESID_CLOTHING_BACKGROUND_SELECT[index]);
        } else {
            // 普通状态
            bitmap = getBitmap(RESID_CLOTHING_BACKGROUND_NORMAL[index]);
        }
        // The drawn rectangle spans mHalfBitmapWidth on each side of the click, so it is
        // mBitmapWidth wide and centred on the click.
        targetRect.left = x - mHalfBitmapWidth;
        targetRect.top = y - mHalfBitmapHeight;
        targetRect.right = x + mHalfBitmapWidth;
        targetRect.bottom = y + mHalfBitmapHeight;
        // A null source rectangle scales the whole image into targetRect, and the half alpha of
        // mPaintBackground makes the button translucent.
        canvas.drawBitmap(bitmap, null, targetRect, mPaintBackground);
        // Every entry shows the same label, the description of mKey, with the text fitted to the
        // button width.
        drawSymbolTitle(canvas, mBitmapWidth, Key.getKeyDescription(null, mKey, false), x, y);
    }

    /**
     * 绘制置于连点上的钥码描述
     *
     * @param canvas   画布
     * @param width    最大宽度
     * @param title    渲染字符串（多行以竖线分隔）
     * @param x        横坐标
     * @param y        纵坐标
     */
    private void drawSymbolTitle(Canvas canvas, int width, String title, int x, int y) {
        // Text sizes are tried from 30 downward in whole steps until a line fits.
        final float baseSize = 30;

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        // 由于可能存在组合键的情况，需要分情况单独存储
        String[] titles = title.split("\\|");
        // 遍历处理，找到最小文本显示所需的画笔尺寸
        int textFitSize = 0;
        for (int p = 0; p < titles.length; p++) {
            // 用于存取当前找到的合适文本尺寸
            int bestWidthSize = 0;
            for (float size = baseSize; size > 0; size--) {
                // 逐步尝试符合width宽度的尺寸
                paint.setTextSize(size);
                Rect bounds = new Rect();
                paint.getTextBounds(titles[p], 0, titles[p].length(), bounds);
                // Only width is checked; the rows are spaced vertically further down.
                if (bounds.right - bounds.left <= width) {
                    // 此时的尺寸符合宽度要求
                    bestWidthSize = (int) size;
                    break;
                }
            }
            // The smallest size that fits any line is used for all lines so they match. Example:
            // if one line fits at 30 and another only at 22, both are drawn at 22.
            if (textFitSize == 0 || textFitSize > bestWidthSize) {
                textFitSize = bestWidthSize;
            }
        }
        paint.setTextSize(textFitSize);
        // FontMetrics.top为基准线以上文字的最大距离，FontMetrics.bottom为基准线以下文字的最大距离
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // Row height spans the font's full extent above and below the baseline.
        int rowHeight = (int) (fontMetrics.bottom - fontMetrics.top);
        // 基线偏移取行高的四分之一
        int fontOffset = rowHeight / 4;
        // 画出组合键或键值一行行栈起
        int startY = y - (titles.length - 1) * rowHeight / 2;
        // Rows are centred on y. Example: two rows with rowHeight 40 start at y - 20, and each
        // baseline moves down by fontOffset 10, giving y - 10 and y + 30.
        for (int i = 0; i < titles.length; i++) {
            canvas.drawText(titles[i], x, startY + rowHeight * i + fontOffset, paint);
        }
    }

    /**
     * 绘制正在编辑的连点
     *
     * @param canvas   画布
     * @param index 连点数组序号
     */
    private void drawMovingClick(Canvas canvas, int index) {
        // While dragging, four lines run from the button edges to the screen edges along its
        // centre row and column, showing its position against the whole screen.
        if (mClick.dragging) {
            // 左边
            canvas.drawLine(0, mClick.y, mClick.x - mHalfBitmapWidth, mClick.y, mPaintBorderHover);
            // 右边
            canvas.drawLine(mClick.x + mHalfBitmapWidth, mClick.y, mSize.x - 1, mClick.y, mPaintBorderHover);
            // 上边
            canvas.drawLine(mClick.x, 0, mClick.x, mClick.y - mHalfBitmapHeight, mPaintBorderHover);
            // 下边
            canvas.drawLine(mClick.x, mClick.y + mHalfBitmapHeight, mClick.x, mSize.y - 1, mPaintBorderHover);
        }
        // The button is drawn after the lines so it sits on top of them.
        drawClick(canvas, mClick, index);
    }

    /**
     * 根据key在内存中获得一个Bitmap对象
     *
     * @param key 内存中存储该Bitmap对象的键值
     * @return 成功则存在该Bitmap，失败则传回null
     */
    private Bitmap getBitmap(String key) {
        return mMemoryCache.get(key);
    }

    /**
     * 根据一个key将对应的一个Bitmap存入内存中
     *
     * @param key 存储Bitmap的key值
     */
    private void addBitmap(String key, Bitmap bitmap) {
        // 如果Key中不存在其映射的图片，则将该图片存入内存
        if (getBitmap(key) == null) {
            // Existing entries are never replaced, so the first bitmap stored under a key stays.
            mMemoryCache.put(key, bitmap);
        }
    }

    /**
     * 从内存中读取资源文件中的图片
     *
     * @param resId 资源文件中对应的资源ID
     * @return 返回该资源ID对应的Bitmap图片
     */
    private Bitmap getBitmap(int resId) {
        // Decodes only on a cache miss; an image that was evicted is decoded again.
        Bitmap bitmap = getBitmap(String.valueOf(resId));
        if (bitmap == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inScaled false keeps the image at its file's pixel size regardless of screen
            // density, so the constructor's scale applies to the true design pixels.
            options.inScaled = false;
            bitmap = BitmapFactory.decodeResource(mResources, resId, options);
            addBitmap(String.valueOf(resId), bitmap);
        }
        return bitmap;
    }

}

(ns recife.class.recife-edn-value
  "Behaviour of recife.RecifeEdnValue, a TLC value over edn data. The class looks each var up on
  every call; a var left unbound here makes it fall back to Value, or throw."
  (:import
   (recife RecifeEdnValue)
   (util UniqueString)))

(defn- edn
  "The data a value holds."
  [^RecifeEdnValue v]
  (.state v))

(defn edn-init
  "Returns [super-constructor-args state]: Value takes no arguments, the state is the data."
  [data]
  [[] data])

;; The value as a function over its data, as TLC reads one.

(defn- entry
  "The entry of data at k: a map by key, a vector by position counted from 1; nil when k is not in
  the domain."
  [data k]
  (if (sequential? data)
    (when (and (integer? k) (<= 1 k (count data)))
      (RecifeEdnValue. (nth data (dec k))))
    (when (contains? data k)
      (RecifeEdnValue. (get data k)))))

(defn edn-select
  [this arg]
  (entry (edn this) (edn arg)))

(defn edn-apply
  "arg is one Value, or a Value[] whose states make the tuple applied."
  [this arg _control]
  (let [k (if (instance? RecifeEdnValue arg) (edn arg) (mapv edn arg))]
    (or (entry (edn this) k)
        (throw (IllegalArgumentException.
                (str "Attempted to apply " (pr-str (edn this)) " to " (pr-str k)
                     ", which is not in its domain."))))))

(defn edn-getDomain
  [this]
  (let [data (edn this)]
    (RecifeEdnValue. (if (sequential? data)
                       (set (range 1 (inc (count data))))
                       (set (keys data))))))

(defn edn-size
  [this]
  (count (edn this)))

;; Telling values apart.

(defn edn-equals
  [this other]
  (and (instance? RecifeEdnValue other)
       (= (edn this) (edn other))))

(defn edn-compareTo
  "0 for equal data; otherwise the data's own order where it has one, else their printed forms'."
  [this other]
  (let [a (edn this)
        b (edn other)]
    (if (= a b)
      0
      (let [c (try (compare a b) (catch ClassCastException _ 0))]
        (if (zero? c)
          (compare (pr-str a) (pr-str b))
          c)))))

(defn edn-fingerPrint
  [this fp]
  (unchecked-add (unchecked-multiply 31 (long fp)) (long (hash (edn this)))))

;; Printing.

(defn edn-toString
  [this ^StringBuffer sb _offset _swap]
  (.append sb (pr-str (edn this))))

(defn edn-getUniqueString
  "The UniqueString of a keyword's, symbol's or string's name."
  [this]
  (UniqueString/uniqueStringOf (name (edn this))))

;; The factories TLC calls to build values.

(defn edn-createMap
  [domain values _cost-model]
  (RecifeEdnValue. (zipmap (map edn domain) (map edn values))))

(defn edn-createTuple
  [vals _cost-model]
  (RecifeEdnValue. (mapv edn vals)))

(defn edn-createInt
  [i]
  (RecifeEdnValue. (long i)))

(defn edn-createString
  [s]
  (RecifeEdnValue. s))

(defn edn-empty
  [_this]
  (RecifeEdnValue. {}))

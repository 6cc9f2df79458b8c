print("res")
